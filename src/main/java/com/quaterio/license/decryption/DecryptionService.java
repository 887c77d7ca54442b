package com.quaterio.license.decryption;

import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.quaterio.license.Service;

import java.io.File;
import java.io.IOException;
import java.security.SignatureException;

/**
 * a service, that permits the decryption of signed and encoded license files
 */
public interface DecryptionService extends Service {

	/**
	 * Reads a signed encoded license file and returns it as EMF model
	 * (GrantedLicenses).
	 * 
	 * @param licenseFile
	 *            a signed and encoded license file
	 * @return the EMF-parsed GrantedLicenses
	 * @throws IOException
	 *             e.g., if the license file cannot be read
	 * @throws SignatureException
	 *             in case the license file cannot be verified or invalid
	 */
	GrantedLicenses loadLicensesFromFile(File licenseFile) throws IOException,
			SignatureException;

	/**
	 * Reads a signed encoded license file and returns it as EMF model
	 * (GrantedLicenses).
	 * 
	 * @param licenseXMLString
	 *            the license XML given as full String (as-is PEM file)
	 * @return the EMF-parsed GrantedLicenses
	 * @throws IOException
	 *             e.g., if the license data cannot be processed
	 * @throws SignatureException
	 *             in case the license file cannot be verified or invalid
	 */
	GrantedLicenses decryptLicensesFromSecureXML(String licenseXMLString)
			throws IOException, SignatureException;
	
	GrantedLicenses decryptLicensesFromSecureXML2(String licenseXMLString)
			throws IOException, SignatureException;
}
