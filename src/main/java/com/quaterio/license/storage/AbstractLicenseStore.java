package com.quaterio.license.storage;

import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.quaterio.license.utils.FileHelper;
import com.quaterio.license.utils.ServiceHelper;

import java.io.File;
import java.io.IOException;
import java.security.SignatureException;

import org.eclipse.equinox.security.storage.StorageException;

/**
 * This abstract implementation of the {@link LicenseStorageService} provides a simple implementation for the storeLicence
 * methods by extracting the username from the license string.
 * 
 *
 */
public abstract class AbstractLicenseStore  implements LicenseStorageService {
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void storeLicense(File file) throws StorageException,IOException,SignatureException {
		this.storeLicense(FileHelper.readFileAsString(file));
	}

	/**
	 * {@inheritDoc}
	 */	
	@Override
	public void storeLicense(String licenseString) throws StorageException,SignatureException,IOException {
		// The username inside the decrypted license decides the stored name. A null result from
		// decryption is reported as an IOException, so a license that cannot be read is never
		// stored.
		GrantedLicenses licenses = ServiceHelper.getDecryptionService().decryptLicensesFromSecureXML(licenseString);
		if (licenses != null){
			String username = licenses.getUser().getUsername();
			this.storeLicense(username, licenseString);
		} else {
			throw new IOException("License cannot be read. Invalid format.");
		}
	}	
	
}
