package com.quaterio.license;

import static com.quaterio.license.TestLicences.as;
import static com.quaterio.license.TestLicences.granted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.in2soft.licensemanager.soap.exceptions.AbstractUserAlreadyExistsException;
import com.in2soft.licensemanager.soap.exceptions.UnknownUserException;
import com.in2soft.licensemanager.v002.RegistrationRequest;
import com.quaterio.license.exception.UpdateServerNotAvailableException;
import com.quaterio.license.licenseservice.RemoteLicenseService;

import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;

import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.licenseserver.LicenseServerStandIn;

class LicenseServerTest {

	private static List<Endpoint> server;
	private static RemoteLicenseService remote;

	@BeforeAll
	static void startServer() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = LicenseServerStandIn.start(port);
		Properties properties = new Properties();
		properties.put(LicenseManager.SERVER_URL, "http://127.0.0.1:" + port + "/");
		LicenseManager.INSTANCE.setProperties(properties);
		remote = LicenseManager.INSTANCE.getRemoteLicenseService();
	}

	@AfterAll
	static void stopServer() {
		server.forEach(Endpoint::stop);
	}

	@Test
	void getLicenseFileIsRefused() {
		assertThrows(UpdateServerNotAvailableException.class, () -> remote.getLicenseFile("ada", "secret"));
	}

	@Test
	void registrationRequestReachesServerAndIsRefused() {
		RegistrationRequest request = TestLicences.make("RegistrationRequest", "email", "ada@example.org");
		AbstractUserAlreadyExistsException e = assertThrows(AbstractUserAlreadyExistsException.class,
				() -> remote.sendRegistrationRequest(request));
		assertTrue(e.getMessage().contains("ada@example.org"), e.getMessage());
	}

	@Test
	void forgotPasswordIsRefused() {
		assertThrows(UnknownUserException.class, () -> remote.triggerForgotPassword("ada"));
	}

	@Test
	void occupyIsRefused() throws Exception {
		assertNull(as(granted("ada", true), () -> LicenseManager.INSTANCE.getFloatingLicenseService().occupyFloatingLicense(null, null)));
		assertEquals(0, LicenseManager.INSTANCE.getFloatingLicenseService().getInstalledFloatingLicenses().size());
	}
}
