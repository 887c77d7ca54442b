package com.quaterio.license.storage;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * This implementation of the {@link LicenseStorageService} uses the secure
 * store to store licenses.
 * 
 * @see LicenseStorageService
 */
public class SecureLicenseStore extends AbstractLicenseStore {

	private static final String LICENSE_STORE_ID = "/com/in2soft/login";
	private static final String LICENSE_STORE_NODE_ID = "license";

	protected static final Logger LOGGER = Logger.getLogger(SecureLicenseStore.class.getName());

	/**
	 * Returns the secure store from the OSGi context.
	 * 
	 * @return The secure store used to store licenses. Can return null.
	 */
	protected ISecurePreferences getSecureStore() {
		ISecurePreferences secureStore = null;
		ISecurePreferences root = SecurePreferencesFactory.getDefault();
		if (root != null) {
			secureStore = root.node(LICENSE_STORE_ID);
		}
		return secureStore;
	}

	/**
	 * Returns the license held in the secure store.
	 * 
	 * @return The stored license in a single-element array. Can return null.
	 */
	@Override
	public String[] getInstalledLicenses() {
		ISecurePreferences preferences = getSecureStore();
		if (preferences != null) {
			try {
				// The array always has one element, and that element is null when nothing is
				// stored. Check the element, not just the array.
				String li = preferences.get(LICENSE_STORE_NODE_ID, null);
				return new String[] { li };
			} catch (StorageException e) {
				LOGGER.log(Level.SEVERE, "Exception during license retrieval from secure store", e);
			}
		}
		// Reached when there is no default secure store or reading it failed.
		return null;
	}

	/**
	 * Not supported by the secure storage service.
	 */
	@Override
	public String[] getInstalledLicenses2() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getInstalledLicenses(String filename) {
		return null;
	}

	/**
	 * Stores the license in the secure store. The username is ignored.
	 */
	public void storeLicense(String license) throws StorageException {
		ISecurePreferences preferences = getSecureStore();
		// This overrides the decrypting storeLicense(String), so no username is looked up, and
		// storeLicense(File) lands here directly. The single entry is replaced each time and
		// stored encrypted.
		preferences.put(LICENSE_STORE_NODE_ID, license, true);

	}

	/**
	 * This method is ignored/not implemented in the secure storage service.
	 */
	public void storeLicense(String username, String licenseString) throws StorageException {
	}

}
