package com.quaterio.license.storage;

import com.quaterio.license.Service;

import java.io.File;
import java.io.IOException;
import java.security.SignatureException;

import org.eclipse.equinox.security.storage.StorageException;

/**
 * HomeLicenseStore keeps one file per user in a folder, while SecureLicenseStore keeps a single
 * license in secure preferences. The argument named hardwareId is the username taken from the
 * license in HomeLicenseStore. getInstalledLicenses can return null, or an array holding null,
 * depending on the implementation.
 */
public interface LicenseStorageService extends Service{

	/**
	 * Returns all installed licenses.
	 * 
	 * @return All installed licenses.
	 */
	public String[] getInstalledLicenses();
	
	
	/**
	 * Returns all installed licenses belonging to the second public key.
	 */
	public String[] getInstalledLicenses2();

	/**
	 * Returns the user specific installed license if any.
	 * 
	 * @param hardwareId
	 *            The hardwareId to get the license for.
	 * @return The license stored for the specific hardwareId. Can return null.
	 */
	public String getInstalledLicenses(String hardwareId);

	/**
	 * Reads the license file and stores its content.
	 * 
	 * @param licenseFile
	 *            The license to store.
	 * @throws StorageException
	 *             Can throw a StorageException in a store-dependent manner.
	 * @throws IOException
	 * @throws SignatureException
	 * @see #storeLicense(String)
	 */
	public void storeLicense(File licenseFile) throws StorageException, IOException, SignatureException;

	/**
	 * Stores the license to the appropriate place.
	 * 
	 * @param licenseString
	 *            The license to be stored.
	 * @throws StorageException
	 *             Can be thrown due to storage dependent errors.
	 * @throws IOException
	 * @throws SignatureException
	 */
	public void storeLicense(String licenseString) throws StorageException, SignatureException, IOException;

	/**
	 * Stores the license to the appropriate place.
	 * 
	 * @param hardwareId
	 *            The user this license belongs to.
	 * @param licenseString
	 *            The licenseString to be stored.
	 * @throws StorageException
	 *             Can be thrown due to storage dependent errors.
	 */
	public void storeLicense(String hardwareId, String licenseString) throws StorageException;
}
