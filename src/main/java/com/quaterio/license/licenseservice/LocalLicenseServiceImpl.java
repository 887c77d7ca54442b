/*
 * Works with license data held on this workstation. Stored license strings are fetched from the
 * storage service and decrypted one by one, then searched for usernames or for a user whose name
 * and password match. The licenses of the current login are not reread from storage; they are
 * taken from the private credentials of the JAAS Subject bound to the calling context, and
 * hasFloatingLicense() reads them through getInstalledLicenses(). Failures in decryption, lookup
 * or login mostly end in null or false rather than an exception.
 */
package com.quaterio.license.licenseservice;

import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.License;
import com.in2soft.licensemanager.v002.LicenseManagerFactory;
import com.in2soft.licensemanager.v002.Password;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.utils.ServiceHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class LocalLicenseServiceImpl extends AbstractLicenseService implements LocalLicenseService {

	private static final Logger LOGGER = Logger.getLogger(LocalLicenseServiceImpl.class.getName());

	/**
	 * Key passed to ServiceHelper.getLicenseService when looking this service up, as the license
	 * monitor does.
	 */
	public final static String ID = LocalLicenseServiceImpl.class.getName();

	@Override
	public GrantedLicenses getInstalledLicenses() throws SignatureException,
	IOException, InvalidLoginException {
		final Subject subject = Subject.getSubject(AccessController
				.getContext());
		if (subject == null) {
			throw new InvalidLoginException("Not logged in (unknown subject)");
		}
		final Set<GrantedLicenses> licenses = subject.getPrivateCredentials(GrantedLicenses.class);
		if (licenses == null || licenses.isEmpty()) {
			throw new InvalidLoginException(
			"Not logged in (unknown principal)");
		}
		// If the Subject holds several GrantedLicenses credentials, the set's iteration order
		// decides which one comes back.
		return licenses.iterator().next();
	}

	@Override
	public String[] getAllLocalUserNames() {
		// The set drops exact duplicates only: names that differ in case are both kept, and order
		// is not preserved.
		final Set<String> usernames = new HashSet<String>();
		final GrantedLicenses[] allInstalledLicenses = this.getAllInstalledLicenses();
		for (final GrantedLicenses licenses : allInstalledLicenses) {
			usernames.add(licenses.getUser().getUsername());
		}
		return usernames.toArray(new String[0]);
	}

	@Override
	public GrantedLicenses authenticate(String user, final String password) {
		LOGGER.finest("Trying to authenticate user '" + user + "'");
		final Password passwd = LicenseManagerFactory.eINSTANCE.createPassword();
		passwd.setPassword(password);
		// The given password is encoded once, then compared against each stored password below.
		final byte[] pwbytes = passwd.getPasswordEncoded(true);
		final GrantedLicenses[] allInstalledLicenses = this.getAllInstalledLicenses();
		for (final GrantedLicenses licenses : allInstalledLicenses) {
			final String username = licenses.getUser().getUsername();

			final String pw = licenses.getUser().getCurrentPassword()
			.getPassword();
			try {
				// A match needs the username to be equal ignoring case, and the stored password to
				// equal either the given text or, as UTF-8 bytes, the encoded form. The first
				// match in storage order wins, and a null user matches nothing.
				if (user != null && user.equalsIgnoreCase(username)
						&& (password.equals(pw) || Arrays.equals(pwbytes, pw.getBytes("UTF-8")))) {
					LOGGER.finest("Authentication for user '" + user + "' succeeded");
					// this one fits the given user and password
					return licenses;
				}
			} catch (final UnsupportedEncodingException e) {
				LOGGER.log(Level.SEVERE, "Exception during authentication", e);
			}
		}
		// all compared, no one matched - wrong credentials
		LOGGER.finer("Authentication for user '" + user + "' failed");
		// Wrong credentials give null, not an exception.
		return null;
	}

	@Override
	public GrantedLicenses[] getAllInstalledLicenses() {
		LOGGER.finer("Loading all installed licenses");
		final List<GrantedLicenses> result = new ArrayList<GrantedLicenses>();
		// Storage is read and every entry decrypted again on each call, including each call from
		// authenticate() and getAllLocalUserNames().
		final String[] licenseXMLStrings2 = ServiceHelper
		.getLicenseStorageService().getInstalledLicenses2();
		GrantedLicenses granted2;

		if (licenseXMLStrings2 != null && licenseXMLStrings2.length > 0) {
			for (final String licenseXMLString2 : licenseXMLStrings2) {
				granted2 = this
				.getGrantedLicensesFromXMLString2(licenseXMLString2);
				// Entries that fail to decrypt are skipped, so three stored strings with one bad
				// entry yield two elements; null or empty storage gives an empty array.
				if (granted2 != null) {
					result.add(granted2);
				}
			}
		}
		return result.toArray(new GrantedLicenses[result.size()]);
	}

	@Override
	public GrantedLicenses getGrantedLicensesFromXMLString(
			final String licenseXMLString) {
		// Null or empty input and decryption failures all return null, so callers cannot tell them
		// apart.
		if (licenseXMLString == null || licenseXMLString.isEmpty()) {
			return null;
		}
		try {
			final GrantedLicenses decryptLicenses = ServiceHelper
			.getDecryptionService().decryptLicensesFromSecureXML(
					licenseXMLString);

			if (decryptLicenses == null) {
				return null;
			}
			return decryptLicenses;
		} catch (final SignatureException se) {
			LOGGER.log(Level.WARNING, "Exception during license decryption", se);
			return null;
		} catch (final IOException ioex) {
			LOGGER.log(Level.WARNING, "Exception during license decryption", ioex);
			return null;
		}
	}

	/**
	 * Same handling as getGrantedLicensesFromXMLString but through the second decryption call;
	 * getAllInstalledLicenses uses this one.
	 */
	public GrantedLicenses getGrantedLicensesFromXMLString2(
			final String licenseXMLString) {
		if (licenseXMLString == null || licenseXMLString.isEmpty()) {
			return null;
		}
		try {
			final GrantedLicenses decryptLicenses = ServiceHelper
			.getDecryptionService().decryptLicensesFromSecureXML2(
					licenseXMLString);
			if (decryptLicenses == null) {
				return null;
			}
			return decryptLicenses;
		} catch (final SignatureException se) {
			LOGGER.log(Level.WARNING, "Exception during license decryption", se);
			return null;
		} catch (final IOException ioex) {
			LOGGER.log(Level.WARNING, "Exception during license decryption", ioex);
			return null;
		}
	}

	@Override
	public void addAdditionalFeatureAuthorizations(
			EList<FeatureAuthorization> authorisations) {
		// Passes the list straight to the inherited setter; clearAdditionalFeatureAuthorizations
		// hands the same setter a new empty list.
		setAdditionalFeatureAuthorizations(authorisations);

	}

	@Override
	public void clearAdditionalFeatureAuthorizations() {
		setAdditionalFeatureAuthorizations(new BasicEList<FeatureAuthorization>());

	}

	@Override
	public boolean hasFloatingLicense() {
		try {
			final List<License> allLicenses = getInstalledLicenses().getUser()
			.getAllLicenses();
			for (final License license : allLicenses) {
				// Any single license with a floating expiration value is enough to return true.
				if (license.getExpirationFloat() != null) {
					return true;
				}
			}
			return false;
		} catch (SignatureException e) {
			return false;
		} catch (IOException e) {
			return false;
		} catch (InvalidLoginException e) {
			return false;
		}
	}

}
