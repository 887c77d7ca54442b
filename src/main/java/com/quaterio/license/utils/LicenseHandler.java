/*
 * Gives callers one entry point to the licensing infrastructure reached through
 * LicenseManager.INSTANCE. It checks that the licensable root features are covered by the
 * installed user licenses and, if so, starts the manager. It also reads the user name, user,
 * authorisation level and expiration date from the local license service, and triggers a sync
 * through the remote service. Most getters log and return null when the local service is missing,
 * while signature and I/O failures are mostly rethrown as InvalidLoginException.
 */
package com.quaterio.license.utils;

import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.User;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.Validity;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.exception.PlatformSetupException;
import com.quaterio.license.licenseableunit.ILicensableUnit;
import com.quaterio.license.licenseableunit.LicensableUnitProvider;
import com.quaterio.license.licenseservice.LocalLicenseService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.SignatureException;
import java.util.Date;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.security.storage.StorageException;
import org.osgi.framework.Bundle;

/**
 * Wrapper around licensing services.
 */
public final class LicenseHandler {

  /**
   * logger
   */ 
	private static final Logger LOGGER = Logger.getLogger(LicenseHandler.class.getName());
  /**
   * Singleton instance
   */
	public static LicenseHandler INSTANCE=new LicenseHandler();
  /**
   * Private constructor
   */  
	private LicenseHandler() {
	}
  /**
   * Function to check validity of license for Project bundle
   * @param bundle bundle
   * @throws InvalidLoginException
   */  
	public void checkValidity(Bundle bundle) throws InvalidLoginException
	{
		Validity validity;
		try {
			validity = getRootFeaturesValidity();
			// A null validity means the provider or the local service is missing, and a negative
			// code means the licenses do not cover the root features. Both are refused.
			if(validity == null || validity.getCode()<0)
			{
			  // Not caught by the handlers below, so it reaches the caller directly.
			  throw new InvalidLoginException("License is not valid");
			}
			// Reached only when validity is non-null with a code of zero or more.
			LicenseManager.INSTANCE.start();
		} catch (PlatformSetupException e) {
			// Only logged, so the method returns normally without starting the manager and without
			// signalling a failure.
			LOGGER.log(Level.SEVERE, "LicenseRetrievalFailed due to:" , e);
		} catch (SignatureException e) {
			LOGGER.log(Level.SEVERE, "LicenseRetrievalFailed due to:" , e);
			throw new InvalidLoginException(e.getMessage());
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "LicenseRetrievalFailed due to:" , e);
			throw new InvalidLoginException(e.getMessage());
		}
	}
  /**
   * Function to get user name
   * @throws InvalidLoginException
   * @return User Name at Local License Service
   */  
	public String getUserName() throws InvalidLoginException
	{
		LocalLicenseService localLicenseService = LicenseManager.INSTANCE.getLocalLicenseService();
		if(localLicenseService != null)
		{
			// Returns the service's answer directly. The declared InvalidLoginException is never
			// raised in this method itself.
			return localLicenseService.getUserName();
		}else{
		LOGGER.log(Level.SEVERE, "Unable to identify License infrastructure");
		return null;
		}
	}
  /**
   * Function to get logged in user
   * @throws InvalidLoginException
   * @return Logged in user
   */	
	public User getLoggedInUser() throws InvalidLoginException
	{
		LocalLicenseService localLicenseService = LicenseManager.INSTANCE.getLocalLicenseService();
		try {
			// Both checks are needed because the installed licenses are read again on the next
			// line, and null from either one leads to the logged null return below.
			if(localLicenseService != null && localLicenseService.getInstalledLicenses() != null)
			{
				return (User) localLicenseService.getInstalledLicenses().getUser();
			}
		} catch (SignatureException e) {
			LOGGER.log(Level.WARNING, "Exception during license retrieval", e);
			throw new InvalidLoginException(e.getMessage());
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Exception during license retrieval", e);
			throw new InvalidLoginException(e.getMessage());
		}
		// Reached when there is no local service or no installed licenses.
		LOGGER.log(Level.SEVERE, "Unable to identify License infrastructure");
		return null;
	}
  /**
   * Function to get the authorization level
   * @param bundle bundle
   * @throws InvalidLoginException
   * @return authorization level name
   */  
	public String getAuthLevel(Bundle bundle) throws InvalidLoginException
	{
		LocalLicenseService localLicenseService = LicenseManager.INSTANCE.getLocalLicenseService();
		if(localLicenseService != null)
		{
			// Passes the bundle through unchanged, so which authorisation level is named is
			// decided by the local service.
			return localLicenseService.getAuthorisationLevelName(bundle);
		}
		else
		{
			LOGGER.log(Level.SEVERE, "Unable to identify License infrastructure");
			return null;
		}
	}
  /**
   * Function to get expiration Date of the license for Project bundle
   * @param bundle bundle
   * @throws PlatformSetupException
   * @throws InvalidLoginException
   * @return expiration date
   */	
	public Date getExpirationDate(Bundle bundle) throws PlatformSetupException, InvalidLoginException
	{
		LocalLicenseService localLicenseService = LicenseManager.INSTANCE.getLocalLicenseService();
		if(localLicenseService != null)
		{
			// The bundle is passed through, and the local service decides which license's expiry
			// is returned.
			Date expirationDate=localLicenseService.getExpirationDate(bundle);
			return expirationDate;
		}
		else
		{
			LOGGER.log(Level.SEVERE, "Unable to identify License infrastructure");
			return null;
		}
	}
  /**
   * Function to sync local license
   */	
	public void updateLicense()
	{
		// Every checked failure of the sync is logged at WARNING and swallowed, so callers cannot
		// tell whether the license was updated.
		try {
			LicenseManager.INSTANCE.getRemoteLicenseService().syncLicense();
		} catch (MalformedURLException e) {
			LOGGER.log(Level.WARNING, "Malformed URL Exception", e);
		} catch (InvalidLoginException e) {
			LOGGER.log(Level.WARNING, "Invalid Login Exception", e);
		} catch (SignatureException e) {
			LOGGER.log(Level.WARNING, "Signature Exception", e);
		} catch (StorageException e) {
			LOGGER.log(Level.WARNING, "Storage Exception", e);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "IO Exception", e);	
		}
	}
	/**
   * Function to get validity of root feature
   * @throws SignatureException
   * @throws IOException
   * @throws InvalidLoginException
   * @return Validity object
   */
	private Validity getRootFeaturesValidity() throws SignatureException, IOException, InvalidLoginException {
		// The provider is looked up by type alone, so whichever LicensableUnitProvider the manager
		// returns supplies the root features.
		LicensableUnitProvider lup = LicenseManager.INSTANCE.getService(LicensableUnitProvider.class);
		LocalLicenseService localLicenseService = LicenseManager.INSTANCE.getLocalLicenseService();
		if( lup != null && localLicenseService!= null)
		{
			GrantedLicenses licenses = localLicenseService.getInstalledLicenses();
			Set<ILicensableUnit> rootFeatures = lup.getLicensableUnits();
			// Checks the whole set of licensable units against the licenses held by the installed
			// user and returns a single Validity for all of them.
			Validity validity= localLicenseService.getValidity(rootFeatures, licenses.getUser().getLicenses());
			return validity;
		}else{
			LOGGER.log(Level.SEVERE, "Unable to identify License infrastructure");
			return null;
		}
	}
}
