package com.quaterio.license.licenseservice.internal;

import com.in2soft.licensemanager.soap.endpoints.ILicenseServerEndpointv001;
import com.quaterio.license.utils.ServiceHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.SignatureException;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.security.storage.StorageException;

/**
 * Internal class. SyncLicense task thread operation is encapsulated in this class.
 * 
 */
public class SyncLicenseTask implements Callable<String> {

	private static final Logger LOGGER = Logger.getLogger(SyncLicenseTask.class.getName());

	/**
	 * User name
	 */
	private String username;
	

	/**
	 * Password
	 */
	private String password;
	

	/**
	 * License server endpoint interface
	 */
	private ILicenseServerEndpointv001 soapPort;

	/**
	 * Creates new instance of sync license task
	 * @param soapPort The license server endpoint interface
	 * @param username The user name
	 * @param password The password
	 */
	public SyncLicenseTask(ILicenseServerEndpointv001 soapPort, String username, String password) {
		this.soapPort = soapPort;
		this.username = username;
		this.password = password;
	}

	public String call() {
		return syncLicense();
	}

	public String syncLicense() {
		try {
			String prolongedLicense = soapPort.prolongLicense(username, password);
			ServiceHelper.getLicenseStorageService().storeLicense(prolongedLicense);
			return prolongedLicense;
		} catch (MalformedURLException e) {
			LOGGER.log(Level.WARNING, "Exception during license synchronization", e);
		} catch (StorageException e) {
			LOGGER.log(Level.WARNING, "Exception during license synchronization", e);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Exception during license synchronization", e);
		} catch (SignatureException e) {
			LOGGER.log(Level.WARNING, "Exception during license synchronization", e);
		}
		return null;
	}

}
