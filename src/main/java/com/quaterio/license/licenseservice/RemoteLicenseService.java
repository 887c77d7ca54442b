/*
 * Declares the server-backed license operations layered on LicenseService: fetching a license file
 * for a username and password, syncing and prolonging licenses, changing a password, triggering
 * the forgot-password flow, and sending a registration request. The checked exceptions cover
 * malformed addresses, I/O, signature checks, Equinox secure-storage errors and user-state errors
 * from the SOAP exception package.
 */
package com.quaterio.license.licenseservice;

import com.in2soft.licensemanager.soap.exceptions.AbstractUserStateException;
import com.in2soft.licensemanager.soap.exceptions.InvalidPasswordException;
import com.in2soft.licensemanager.soap.exceptions.UnknownUserException;
import com.in2soft.licensemanager.v002.RegistrationRequest;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.exception.UpdateServerNotAvailableException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.SignatureException;

import org.eclipse.equinox.security.storage.StorageException;

public interface RemoteLicenseService extends LicenseService {

	public abstract String getLicenseFile(final String username,
			final String password) throws UpdateServerNotAvailableException,
			MalformedURLException;

	/**
	 * syncLicense and prolongLicense take no credentials and declare InvalidLoginException, while
	 * the password methods receive the username as a parameter.
	 */
	public abstract void syncLicense() throws MalformedURLException,
	InvalidLoginException, SignatureException, StorageException,
	IOException;

	public abstract void changePassword(final String username,
			final String currentPWorToken, final String newPassword)
			throws InvalidPasswordException, MalformedURLException,
			UnknownUserException, SignatureException, StorageException,
			IOException;

	public abstract void triggerForgotPassword(final String username)
			throws IOException, UnknownUserException, SignatureException,
			StorageException;

	public abstract String sendRegistrationRequest(
			final RegistrationRequest registration) throws IOException,
			AbstractUserStateException;

	public abstract void prolongLicense() throws MalformedURLException,
	InvalidLoginException, SignatureException, StorageException,
	IOException;

}
