/*
 * Connects to a license server over SOAP, using the server URL from the LicenseManager properties,
 * which are read again on every call. Each operation builds a fresh port with getSoapPort and
 * calls one endpoint method. When the server returns a license string, it is persisted through the
 * license storage service, and syncLicense and prolongLicense then pass it to the inherited
 * registerLicense. getInstalledLicenses works differently: it takes the credentials cached in the
 * current JAAS Subject and fetches and decrypts a fresh license with them. Server and transport
 * failures are rethrown as IOException, UpdateServerNotAvailableException or
 * MalformedURLException, depending on the method.
 */
package com.quaterio.license.licenseservice;

import com.in2soft.licensemanager.converter.EmfXmlConverter;
import com.in2soft.licensemanager.soap.endpoints.ILicenseServerEndpointv001;
import com.in2soft.licensemanager.soap.exceptions.AbstractUserAlreadyExistsException;
import com.in2soft.licensemanager.soap.exceptions.AbstractUserDeactivatedException;
import com.in2soft.licensemanager.soap.exceptions.AbstractUserStateException;
import com.in2soft.licensemanager.soap.exceptions.IncorrectPasswordException;
import com.in2soft.licensemanager.soap.exceptions.InvalidPasswordException;
import com.in2soft.licensemanager.soap.exceptions.RegistrationRequestNotProcessedException;
import com.in2soft.licensemanager.soap.exceptions.RegistrationRequestRejectedException;
import com.in2soft.licensemanager.soap.exceptions.UnknownUserException;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.RegistrationRequest;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.LicenseManagerProperties;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.exception.LicenseManagerConfigurationException;
import com.quaterio.license.exception.UpdateServerNotAvailableException;
import com.quaterio.license.utils.ServiceHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.SignatureException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

import org.eclipse.equinox.security.storage.StorageException;

/**
 * Relies on getUsername, getPassword and registerLicense from AbstractLicenseService for the sync
 * and prolong flows.
 */
public class RemoteLicenseServiceImpl extends AbstractLicenseService implements RemoteLicenseService {

	private static final Logger LOGGER = Logger.getLogger(RemoteLicenseServiceImpl.class.getName());

	public static final String ID = RemoteLicenseServiceImpl.class.getName();

	
	
	/* (non-Javadoc)
	 * @see com.quaterio.license.licenseservice.AbstractLicenseService#getInstalledLicenses()
	 */
	@Override
	public GrantedLicenses getInstalledLicenses() throws SignatureException, IOException, InvalidLoginException {
		// Subject.getSubject returns null unless the caller runs inside a Subject.doAs (or
		// similar) block that carries a subject.
		Subject subject = Subject.getSubject(AccessController.getContext());
		if (subject != null) {
			Set<GrantedLicenses> credentials = subject.getPrivateCredentials(GrantedLicenses.class);
			if (credentials != null && !credentials.isEmpty()) {
				// Only the first GrantedLicenses credential is used, and a Set gives no defined
				// order if several are present.
				GrantedLicenses grantedLicense = credentials.iterator().next();
				if (grantedLicense != null) {
					/* TRY to go online */
					try {
						
						// The cached credential only supplies the username and current password,
						// so the result always comes from the server and is never the cached
						// license itself.
						String xmlString = getLicenseFile(grantedLicense.getUser().getUsername(), grantedLicense.getUser()
								.getCurrentPassword().getPassword());
						// The server's XML is turned back into a GrantedLicenses by the decryption
						// service, so the caller receives a freshly decoded object.
						GrantedLicenses updatedLicense = ServiceHelper.getDecryptionService().decryptLicensesFromSecureXML(xmlString);	
						return updatedLicense;
					} catch (UpdateServerNotAvailableException e) {
						// License server not reachable
						throw new IOException(e);
					}

				} else {
					LOGGER.fine("No license");
					// Reached only when the credential set holds a null element.
					return null;
				}
			} else {
				throw new InvalidLoginException("Not logged in (unknown principal)");
			}
		} else {
			throw new InvalidLoginException("Not logged in (unknown subject)");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.quaterio.license.licenseservice.RemoteLicenseService#getLicenseFile(java.lang
	 * .String, java.lang.String)
	 */
	@Override
	public String getLicenseFile(String username, String password) throws UpdateServerNotAvailableException,
			MalformedURLException {
		// Connection failures and the listed server-side rejections (deactivated user, pending or
		// rejected registration, wrong password) are all wrapped the same way, so callers can only
		// tell them apart through getCause.
		try {
			LicenseManagerProperties properties = LicenseManager.INSTANCE.getProperties();
			ILicenseServerEndpointv001 soapPort = getSoapPort(properties.serverUrl);
			return soapPort.getLicense(username, password);
		} catch (WebServiceException e) {
			throw new UpdateServerNotAvailableException(e);
		} catch (MalformedURLException e) {
			throw new UpdateServerNotAvailableException(e);
		} catch (AbstractUserDeactivatedException e) {
			throw new UpdateServerNotAvailableException(e);
		} catch (RegistrationRequestNotProcessedException e) {
			throw new UpdateServerNotAvailableException(e);
		} catch (RegistrationRequestRejectedException e) {
			throw new UpdateServerNotAvailableException(e);
		} catch (IncorrectPasswordException e) {
			throw new UpdateServerNotAvailableException(e);
		}
	}

	@Override
	public void syncLicense() throws MalformedURLException, InvalidLoginException, SignatureException, StorageException,
			IOException {

		LOGGER.fine("Started syncing the licnese with the server");
		LicenseManagerProperties properties = LicenseManager.INSTANCE.getProperties();
		// A missing configuration or serverUrl aborts with LicenseManagerConfigurationException
		// before any network access.
		if (properties != null && properties.serverUrl != null) {
			LOGGER.finest("Syncing with URL: " + properties.serverUrl);
			ILicenseServerEndpointv001 soapPort = getSoapPort(properties.serverUrl);


			try {

				// Credentials come from the superclass rather than from parameters, so they must
				// already be available there.
				String prolongedLicense = soapPort.getUpdatedLicense(getUsername(), getPassword());

				// The license is stored before it is registered, so it stays persisted even if
				// registerLicense then throws.
				ServiceHelper.getLicenseStorageService().storeLicense(prolongedLicense);

				LOGGER.fine("Finished syncing the license");

				/* register the granted licenses with new role of user */
				super.registerLicense(prolongedLicense);

			} catch (AbstractUserStateException e) {
				// Only the message can be passed to the constructor, so initCause is used to keep
				// the server exception attached.
				InvalidLoginException ex = new InvalidLoginException(e.getMessage());
				ex.initCause(e);
				throw ex;
			}

		} else {
			throw new LicenseManagerConfigurationException("Parameter 'serverUrl' not defined in LicenseManager properties");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.quaterio.license.licenseservice.RemoteLicenseService#triggerForgotPassword
	 * (java.lang.String)
	 */
	@Override
	public void triggerForgotPassword(String username) throws IOException, UnknownUserException, SignatureException,
			StorageException {
		// The server answers a forgot-password request with a new license string, and that string
		// replaces the stored one; UnknownUserException propagates unwrapped.
		try {
			LicenseManagerProperties properties = LicenseManager.INSTANCE.getProperties();
			ILicenseServerEndpointv001 soapPort = getSoapPort(properties.serverUrl);
			String newLicense = soapPort.forgotPassword(username);
			ServiceHelper.getLicenseStorageService().storeLicense(newLicense);
			return;
		} catch (MalformedURLException e) {
			throw new IOException(e);
		} catch (WebServiceException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Return SOAP interface for provided URL
	 * 
	 * @param address
	 *            Base URL of webservice
	 */
	private ILicenseServerEndpointv001 getSoapPort(URL address) throws MalformedURLException {

		// Derives the WSDL location from the base URL, adding a slash only when one is missing. A
		// base ending in "/app" becomes ".../app/licenseservices/v001?wsdl", and one ending in
		// "/app/" gives the same result.
		LOGGER.finest("Configuring SOAP connection with URL: " + address.toString());
		String serviceAddress = address.toString();
		if (!serviceAddress.endsWith("/")) {
			serviceAddress += "/";
		}
		serviceAddress += "licenseservices/v001?wsdl";
		QName qname = new QName("http://endpoints.soap.licensemanager.in2soft.com/",
				"LicenseServerEndpointProviderv001Service");
		try {
			// Service.create reads the WSDL from the given URL, so an unreachable server usually
			// shows up here as a WebServiceException.
			Service service = Service.create(new URL(serviceAddress), qname);
			ILicenseServerEndpointv001 port = service.getPort(ILicenseServerEndpointv001.class);
			LOGGER.finest("Configuration for URL " + address.toString() + " successfully finished");
			return port;
		} catch (WebServiceException e) {
			// Either failure is logged with its original exception, then rethrown as
			// MalformedURLException whose message carries only the address, so callers see one
			// checked type.
			LOGGER.log(Level.WARNING, "URL '" + address + " is not accessible", e);
			throw new MalformedURLException("URL '" + address + " is not accessible");
		} catch (NullPointerException e) {
			LOGGER.log(Level.WARNING, "URL '" + address + " is not accessible", e);
			throw new MalformedURLException("URL '" + address + " is not accessible");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.quaterio.license.licenseservice.RemoteLicenseService#sendRegistrationRequest
	 * (com.in2soft.licensemanager.v002.RegistrationRequest)
	 */
	@Override
	public String sendRegistrationRequest(RegistrationRequest registrationRequest) throws IOException,
			AbstractUserAlreadyExistsException {
		// The EMF registration object is serialized to XML for the endpoint, and the server's
		// string reply is returned unchanged; MalformedURLException, being an IOException, passes
		// through without wrapping.
		try {
			LicenseManagerProperties properties = LicenseManager.INSTANCE.getProperties();

			LOGGER.finer("Trying to send registration request for user " + registrationRequest.getEmail());

			ILicenseServerEndpointv001 soapPort = getSoapPort(properties.serverUrl);
			String secDemoUser = soapPort.addRegistrationRequest(EmfXmlConverter.convertToXml(registrationRequest));

			LOGGER.finer("Sending registration request for user " + registrationRequest.getEmail()
					+ " finished successfully");

			return secDemoUser;
		} catch (WebServiceException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void changePassword(String username, String oldPassword, String newPassword) throws InvalidPasswordException,
			UnknownUserException, SignatureException, StorageException, IOException {
		// No exception translation happens here: endpoint exceptions propagate exactly as the port
		// throws them.
		LicenseManagerProperties properties = LicenseManager.INSTANCE.getProperties();
		ILicenseServerEndpointv001 soapPort = getSoapPort(properties.serverUrl);
		byte[] newLicense = soapPort.changePassword(username, oldPassword, newPassword);
		// new String(byte[]) decodes the returned license with the platform default charset before
		// it is stored.
		ServiceHelper.getLicenseStorageService().storeLicense(new String(newLicense));
	}

	@Override
	public GrantedLicenses authenticate(String username, String password) {
		return null;
	}

	@Override
	public void prolongLicense() throws MalformedURLException, InvalidLoginException, SignatureException, StorageException,
			IOException {

		// Follows the same configuration check, store-then-register order and credential source as
		// syncLicense, but calls the endpoint's prolongLicense.
		LOGGER.fine("Started with prolong license process");
		LicenseManagerProperties properties = LicenseManager.INSTANCE.getProperties();
		if (properties != null && properties.serverUrl != null) {
			LOGGER.finest("Syncing with URL: " + properties.serverUrl);
			ILicenseServerEndpointv001 soapPort = getSoapPort(properties.serverUrl);

			String prolongedLicense = soapPort.prolongLicense(getUsername(), getPassword());

			ServiceHelper.getLicenseStorageService().storeLicense(prolongedLicense);

			LOGGER.fine("Finished prolonging the license");

			/* register the granted licenses for new role of user */
			super.registerLicense(prolongedLicense);

		} else {
			throw new LicenseManagerConfigurationException("Parameter 'serverUrl' not defined in LicenseManager properties");
		}

	}
}
