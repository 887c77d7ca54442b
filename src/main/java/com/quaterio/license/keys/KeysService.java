/*
 * Declares access to license key pairs: those of the current installed licenses, and those of
 * every installed license grouped by key id.
 */
package com.quaterio.license.keys;

import com.in2soft.licensemanager.v002.KeyPair;
import com.quaterio.license.Service;
import com.quaterio.license.exception.InvalidLoginException;

import java.io.IOException;
import java.security.SignatureException;
import java.util.List;
import java.util.Map;

public interface KeysService extends Service {

	List<KeyPair> getKeys() throws SignatureException, IOException, InvalidLoginException;

	Map<String,List<KeyPair>> getKeysFromAllLicenses();
	
}
