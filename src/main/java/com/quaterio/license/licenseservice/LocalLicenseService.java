package com.quaterio.license.licenseservice;

import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.in2soft.licensemanager.v002.GrantedLicenses;

import org.eclipse.emf.common.util.EList;

public interface LocalLicenseService extends LicenseService {

	/**
	 * All GrantedLicenses objects for this workstation
	 * 
	 * @return all GrantedLicenses
	 */
	GrantedLicenses[] getAllInstalledLicenses();

	/**
	 * All usernames listed in the local license file
	 * 
	 * @return the usernames
	 */
	String[] getAllLocalUserNames();

	/**
	 * Turns a xml data stream to proper licensing data
	 * 
	 * @param secureXML
	 */
	GrantedLicenses getGrantedLicensesFromXMLString(String secureXML);

	/**
	 * Sets additional feature authorizations
	 * 
	 * @param authorisations
	 */
	void addAdditionalFeatureAuthorizations(EList<FeatureAuthorization> authorisations);

	void clearAdditionalFeatureAuthorizations();

	boolean hasFloatingLicense();

}
