package com.quaterio.license.sessionkey;

import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.quaterio.license.Service;
import com.quaterio.license.exception.InvalidSessionKeyException;

import org.eclipse.emf.common.util.EList;

/**
 * 
 * Session key services for comparing expected session key value with correct session keyed.
 * Additional granted licenses are added when session key is valid.
 * 
 */
public interface SessionKeyService extends Service {

	/**
	 * Sets the session key
	 * 
	 * @param applicationKey
	 *           Secret key
	 * @param sessionKey
	 *           Session key
	 * @throws InvalidSessionKeyException
	 */
	void setSessionKey(String applicationKey, EList<FeatureAuthorization> featureAuthorizations, String sessionKey) throws InvalidSessionKeyException;

	void resetSessionKey();
}
