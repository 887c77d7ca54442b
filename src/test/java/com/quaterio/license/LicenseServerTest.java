/*
 * Drives the remote, floating and sync code of the LicenseManager singleton against SOAP endpoints
 * published on a free local port, where each request shown is expected to be refused.
 * startServer() points the shared properties at that server once for the whole class, the static
 * services are shared by all tests, and stopServer() stops each endpoint at the end. Calls that
 * need a logged-in user run inside TestLicences.as with the ADA grant. The test that changes the
 * server URL restores the saved one in finally so later tests still reach the server.
 */
package com.quaterio.license;

import static com.quaterio.license.TestLicences.as;
import static com.quaterio.license.TestLicences.granted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.in2soft.licensemanager.soap.endpoints.ILicenseServerEndpointv001;
import com.in2soft.licensemanager.soap.exceptions.AbstractUserAlreadyExistsException;
import com.in2soft.licensemanager.soap.exceptions.UnknownUserException;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.RegistrationRequest;
import com.quaterio.license.exception.FloatingLicenseRequestException;
import com.quaterio.license.exception.FloatingLicenseRequestException.FloatingExceptionCause;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.exception.LicenseManagerConfigurationException;
import com.quaterio.license.exception.UpdateServerNotAvailableException;
import com.quaterio.license.floatinglicense.FloatingLicenseMonitor;
import com.quaterio.license.floatinglicense.FloatingLicenseService;
import com.quaterio.license.licenseservice.RemoteLicenseService;
import com.quaterio.license.licenseservice.internal.SyncLicenseTask;
import com.quaterio.license.utils.LicenseHandler;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.licenseserver.LicenseServerStandIn;

class LicenseServerTest {

	/**
	 * The user name matches the name passed to the remote calls below; the grant carries no
	 * licences.
	 */
	private static final GrantedLicenses ADA = granted("ada", true);
	/**
	 * Endpoints published in startServer(), kept so each can be stopped after the last test.
	 */
	private static List<Endpoint> server;
	/**
	 * URL the properties hold after setup, saved so withoutServerOrServerUrl can restore it.
	 */
	private static URL serverUrl;
	private static RemoteLicenseService remote;
	private static FloatingLicenseService floating;

	@BeforeAll
	static void startServer() throws Exception {
		int port = TestLicences.freePort();
		server = LicenseServerStandIn.start(port);
		Properties properties = new Properties();
		// The trailing slash matters: the WSDL address is built below by appending a relative path
		// to this URL.
		properties.put(LicenseManager.SERVER_URL, "http://127.0.0.1:" + port + "/");
		LicenseManager.INSTANCE.setProperties(properties);
		serverUrl = LicenseManager.INSTANCE.getProperties().serverUrl;
		remote = LicenseManager.INSTANCE.getRemoteLicenseService();
		floating = LicenseManager.INSTANCE.getFloatingLicenseService();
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
		// The refusal is expected to name the e-mail from the request.
		assertTrue(e.getMessage().contains("ada@example.org"), e.getMessage());
	}

	@Test
	void forgotPasswordIsRefused() {
		assertThrows(UnknownUserException.class, () -> remote.triggerForgotPassword("ada"));
	}

	@Test
	void installedLicensesAndSyncAreRefused() throws Exception {
		// With a subject the refusal surfaces as IOException; without one, as
		// InvalidLoginException.
		assertThrows(IOException.class, () -> as(ADA, remote::getInstalledLicenses));
		assertThrows(InvalidLoginException.class, remote::getInstalledLicenses);
		InvalidLoginException refused = assertThrows(InvalidLoginException.class, () -> as(ADA, () -> {
			remote.syncLicense();
			return null;
		}));
		// The server's unknown-user fault is expected to be kept as the cause of the login
		// failure.
		assertTrue(refused.getCause() instanceof UnknownUserException);
		// updateLicense is expected to absorb the same refusal rather than throw.
		as(ADA, () -> {
			LicenseHandler.INSTANCE.updateLicense();
			return null;
		});
		assertNull(remote.authenticate("ada", "secret"));
	}

	@Test
	void prolongAndPasswordChangeAreRefused() throws Exception {
		assertThrows(WebServiceException.class, () -> as(ADA, () -> {
			remote.prolongLicense();
			return null;
		}));
		// A client port built straight from the server's WSDL lets SyncLicenseTask be called
		// without RemoteLicenseService; the service QName has to match the one the endpoint
		// publishes.
		ILicenseServerEndpointv001 port = Service.create(new URL(serverUrl + "licenseservices/v001?wsdl"),
				new QName(ILicenseServerEndpointv001.NAMESPACE, "LicenseServerEndpointProviderv001Service")).getPort(ILicenseServerEndpointv001.class);
		assertThrows(WebServiceException.class, new SyncLicenseTask(port, "ada", "secret")::call);
		assertThrows(UnknownUserException.class, () -> remote.changePassword("ada", "secret", "new"));
	}

	@Test
	void withoutServerOrServerUrl() throws Exception {
		LicenseManagerProperties properties = LicenseManager.INSTANCE.getProperties();
		try {
			// A fresh free port with no listener makes each request fail to connect.
			properties.serverUrl = new URL("http://127.0.0.1:" + TestLicences.freePort() + "/");
			assertThrows(UpdateServerNotAvailableException.class, () -> remote.getLicenseFile("ada", "secret"));
			assertThrows(IOException.class, () -> remote.triggerForgotPassword("ada"));
			// Releasing floating licences is expected to give null rather than an exception when
			// the server can't be reached.
			assertNull(as(ADA, floating::releaseAllFloatingLicenses));
			// With no URL at all, sync inside a subject and prolong outside one are both expected
			// to fail as configuration errors.
			properties.serverUrl = null;
			assertThrows(LicenseManagerConfigurationException.class, () -> as(ADA, () -> {
				remote.syncLicense();
				return null;
			}));
			assertThrows(LicenseManagerConfigurationException.class, remote::prolongLicense);
		} finally {
			// Restores the shared URL, since the other tests of this class use the same
			// properties.
			properties.serverUrl = serverUrl;
		}
	}

	@Test
	void floatingLicencesAreRefused() throws Exception {
		as(ADA, () -> {
			assertEquals(0, floating.getAllAvailableNetworkLicenses().size());
			// A null first argument with one licence at level 1; the refused request is expected
			// to return null.
			assertNull(floating.occupyFloatingLicense(null, java.util.Collections.singletonList(TestLicences.license("com.quaterio.app", "1.0", 1))));
			assertNull(floating.prolongAllFloatingLicense());
			assertNull(floating.releaseAllFloatingLicenses());
			// Asking for a named profile is expected to fail with the cause that no floating
			// profiles are defined.
			FloatingLicenseRequestException e = assertThrows(FloatingLicenseRequestException.class, () -> floating.getFloatingLicenseForProfile("Pro"));
			assertEquals(FloatingExceptionCause.NO_FLOATING_PROFILES_DEFINED, e.getExceptionCause());
			return null;
		});
		// Outside the subject the installed floating licences are expected to be empty.
		assertEquals(0, floating.getInstalledFloatingLicenses().size());
	}

	@Test
	void automaticProlongationNeedsASubject() throws Exception {
		// Without a subject, starting automatic prolongation on a new service is expected to
		// throw.
		assertThrows(RuntimeException.class, new FloatingLicenseService()::startAutomaticProlongation);
		FloatingLicenseMonitor monitor = new FloatingLicenseMonitor();
		as(ADA, () -> {
			floating.startAutomaticProlongation();
			monitor.start();
			return null;
		});
		// Stopping the service's prolongation is expected not to end this separately started
		// monitor; only its own stop() does, checked after waiting up to five seconds.
		floating.stopAutomaticProlongation();
		assertFalse(monitor.isTerminated());
		monitor.stop();
		TestLicences.waitUntil(monitor::isTerminated);
		assertTrue(monitor.isTerminated());
	}

	@Test
	void prolongationIsDueFiveMinutesBeforeExpiry() {
		long minute = 60 * 1000L;
		long now = System.currentTimeMillis();
		// The checks run in an anonymous subclass's instance initializer, so needsProlongation is
		// called from within a FloatingLicenseMonitor.
		FloatingLicenseMonitor monitor = new FloatingLicenseMonitor() {
			{
				// An expiry one minute ago and one five and a half minutes ahead are expected to
				// be due; one six and a half minutes ahead is not.
				assertTrue(needsProlongation(new Date(now - minute)));
				assertTrue(needsProlongation(new Date(now + 5 * minute + 30000)));
				assertFalse(needsProlongation(new Date(now + 6 * minute + 30000)));
			}
		};
		// Stops the monitor once the checks are done, as the previous test does for its monitor.
		monitor.stop();
	}
}
