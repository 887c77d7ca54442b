/*
 * Checks a session key by recomputing it locally. The key is an MD5 digest over the application
 * key, the hardware id, the concatenated feature authorization fields and the configured
 * publicKey, Base64-encoded and cut to 16 characters. A match adds the given authorizations to the
 * local license service, and resetSessionKey clears them again. A mismatch throws
 * InvalidSessionKeyException, and a missing publicKey throws a configuration exception.
 */
package com.quaterio.license.sessionkey;

import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.LicenseManagerProperties;
import com.quaterio.license.exception.InvalidSessionKeyException;
import com.quaterio.license.exception.LicenseManagerConfigurationException;
import com.quaterio.license.licenseservice.LicenseService;
import com.quaterio.license.licenseservice.LocalLicenseService;
import com.quaterio.license.licenseservice.LocalLicenseServiceImpl;
import com.quaterio.license.utils.ServiceHelper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.emf.common.util.EList;
import org.eclipse.osgi.internal.signedcontent.Base64;

/**
 * This service maintains session key.
 * 
 * 
 */
public class SessionKeyServiceImpl implements SessionKeyService {

	protected static final Logger LOGGER = Logger.getLogger(SessionKeyServiceImpl.class.getName());

	@Override
	
	public void setSessionKey(String applicationKey, EList<FeatureAuthorization> featureAuthorizations, String sessionKey)
			throws InvalidSessionKeyException {
		LicenseManagerProperties properties = LicenseManager.INSTANCE.getProperties();
		if (properties != null && properties.publicKey != null) {
			try {
				// The digest inputs are fed in a fixed order, so any change in order or encoding
				// produces a different key.
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(applicationKey.getBytes("UTF-8"));
			
				md.update(String.valueOf(ServiceHelper.getHardwareIdProvider().getHardwareId()).getBytes("UTF-8"));
				
				String featureAuthorizationXml = "";
				// Each authorization appends its feature id, granted version and level id with no
				// separators, in list order, so reordering the list changes the key.
				for (FeatureAuthorization featureAuthorization : featureAuthorizations)
				{
					featureAuthorizationXml += featureAuthorization.getFeature().getId();
					featureAuthorizationXml += featureAuthorization.getGrantedVersion();
					featureAuthorizationXml += featureAuthorization.getAuthorizationLevel().getId();
				}

				md.update(featureAuthorizationXml.getBytes("UTF-8"));
					
				md.update(properties.publicKey.getBytes("UTF-8"));
				// A 16-byte MD5 digest encodes to 24 Base64 characters, and the first 16 of them
				// form the key.
				String digest = new String(Base64.encode(md.digest())).substring(0, 16);
				// The comparison is exact and case-sensitive; a null sessionKey never matches and
				// so throws InvalidSessionKeyException.
				if (new String(digest).equals(sessionKey))
				{
					LOGGER.log(Level.FINER, "New sessionKey validated and saved");
					LicenseService licenseService = ServiceHelper.getLicenseService(LocalLicenseServiceImpl.ID);
					// If the registered service is not a LocalLicenseService, a valid key is
					// accepted without adding anything.
					if (licenseService instanceof LocalLicenseService)
					{
						((LocalLicenseService) licenseService).addAdditionalFeatureAuthorizations(featureAuthorizations);
				
					}
				} else {
					throw new InvalidSessionKeyException();
				}
			} catch (NoSuchAlgorithmException e) {
				// Digest or encoding failures are only logged, and the method then returns
				// normally without adding authorizations.
				LOGGER.log(Level.FINE, "Session Key calculation failed due to:", e);
			} catch (UnsupportedEncodingException e) {
				LOGGER.log(Level.FINE, "Session Key calculation failed due to:", e);
			}
		} else {
			throw new LicenseManagerConfigurationException(
					"Parameter 'publicKey' not defined in LicenseManager properties");
		}
	}

	

	public void resetSessionKey()
	{
		// Removes only the additional authorizations held by the local license service, and does
		// nothing if that service is not a LocalLicenseService.
		LicenseService licenseService = ServiceHelper.getLicenseService(LocalLicenseServiceImpl.ID);
		if (licenseService instanceof LocalLicenseService)
		{
			((LocalLicenseService) licenseService).clearAdditionalFeatureAuthorizations();
		}
	}

}
