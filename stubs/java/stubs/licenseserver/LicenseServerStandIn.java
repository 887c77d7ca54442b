/*
 * STAND-IN for the licence server and the floating-licence server, which no registry serves.
 * It publishes the three SOAP endpoints the plug-in calls (licenseservices/v001, floatinglicense/v002,
 * floatinglicense/v001) with the JAX-WS RI on 127.0.0.1, and REFUSES EVERY REQUEST: with the exception
 * an operation declares, otherwise with a SOAP fault or a user state other than OK. It grants nothing
 * and hands out no licence.
 *
 * Start: java ... stubs.licenseserver.LicenseServerStandIn PORT, then point the plug-in at it with
 * licenseServerUrl=http://127.0.0.1:PORT/ (system property or Properties).
 */
package stubs.licenseserver;

import com.in2soft.licensemanager.converter.EmfXmlConverter;
import com.in2soft.licensemanager.dto.FloatingLicenseDTO;
import com.in2soft.licensemanager.dto.FloatingLicenseReleaseDTO;
import com.in2soft.licensemanager.dto.FloatingLicenseRequestDTO;
import com.in2soft.licensemanager.dto.IStates;
import com.in2soft.licensemanager.soap.endpoints.IFloatingLicenseEndpoint;
import com.in2soft.licensemanager.soap.endpoints.IFloatingLicenseEndpointv002;
import com.in2soft.licensemanager.soap.endpoints.ILicenseServerEndpointv001;
import com.in2soft.licensemanager.soap.exceptions.AbstractUserAlreadyExistsException;
import com.in2soft.licensemanager.soap.exceptions.IncorrectPasswordException;
import com.in2soft.licensemanager.soap.exceptions.UnknownUserException;
import com.in2soft.licensemanager.v002.RegistrationRequest;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;

public final class LicenseServerStandIn {

	private static final String NS = ILicenseServerEndpointv001.NAMESPACE;

	private LicenseServerStandIn() {
	}

	/** Publishes the three endpoints on 127.0.0.1:port; stop each returned endpoint to end them. */
	public static List<Endpoint> start(int port) {
		String base = "http://127.0.0.1:" + port + "/";
		return Arrays.asList(Endpoint.publish(base + "licenseservices/v001", new LicenseServer()),
				Endpoint.publish(base + "floatinglicense/v002", new FloatingLicenseServerv002()),
				Endpoint.publish(base + "floatinglicense/v001", new FloatingLicenseServer()));
	}

	public static void main(String[] args) {
		int port = Integer.parseInt(args[0]);
		start(port);
		System.out.println("Licence-server stand-in (refuses every request) at http://127.0.0.1:" + port + "/");
	}

	@WebService(endpointInterface = "com.in2soft.licensemanager.soap.endpoints.ILicenseServerEndpointv001",
			serviceName = "LicenseServerEndpointProviderv001Service", targetNamespace = NS)
	public static class LicenseServer implements ILicenseServerEndpointv001 {

		@Override
		public String getLicense(String username, String password) throws IncorrectPasswordException {
			throw new IncorrectPasswordException("No licence for " + username);
		}

		@Override
		public String getUpdatedLicense(String username, String password) throws UnknownUserException {
			throw new UnknownUserException("Unknown user " + username);
		}

		@Override
		public String prolongLicense(String username, String password) {
			throw new WebServiceException("No licence is prolonged for " + username);
		}

		@Override
		public String forgotPassword(String username) throws UnknownUserException {
			throw new UnknownUserException("Unknown user " + username);
		}

		@Override
		public byte[] changePassword(String username, String oldPassword, String newPassword) throws UnknownUserException {
			throw new UnknownUserException("Unknown user " + username);
		}

		@Override
		public String addRegistrationRequest(String registrationRequest) throws AbstractUserAlreadyExistsException {
			String email = null;
			try {
				email = ((RegistrationRequest) EmfXmlConverter.convertToEList(registrationRequest, false).get(0)).getEmail();
			} catch (IOException | RuntimeException e) {
				// an unreadable request is refused the same way
			}
			throw new AbstractUserAlreadyExistsException("Registration refused for " + email);
		}
	}

	@WebService(endpointInterface = "com.in2soft.licensemanager.soap.endpoints.IFloatingLicenseEndpoint",
			serviceName = "FloatingLicenseEndpointService", targetNamespace = NS)
	public static class FloatingLicenseServer implements IFloatingLicenseEndpoint {

		/** No profile is available. */
		@Override
		public FloatingLicenseRequestDTO getAvailableFloatingLicenses(FloatingLicenseRequestDTO request) {
			return new FloatingLicenseRequestDTO();
		}

		@Override
		public FloatingLicenseDTO occupyFloatingLicense(FloatingLicenseRequestDTO request) {
			return refused();
		}

		@Override
		public FloatingLicenseDTO prolongAllFloatingLicense(FloatingLicenseDTO request) {
			return refused();
		}

		protected FloatingLicenseDTO refused() {
			FloatingLicenseDTO response = new FloatingLicenseDTO();
			response.setUserState(IStates.UserState.UNKNOWN_USER);
			return response;
		}
	}

	@WebService(endpointInterface = "com.in2soft.licensemanager.soap.endpoints.IFloatingLicenseEndpointv002",
			serviceName = "FloatingLicenseEndpointv002Service", targetNamespace = NS)
	public static class FloatingLicenseServerv002 extends FloatingLicenseServer implements IFloatingLicenseEndpointv002 {

		@Override
		public FloatingLicenseDTO releaseAllFloatingLicenses(FloatingLicenseReleaseDTO request) {
			return refused();
		}
	}
}
