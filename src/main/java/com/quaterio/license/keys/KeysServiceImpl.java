/*
 * Reads license key pairs through the local license service. getKeys returns the keys of the
 * currently installed licenses. getKeysFromAllLicenses groups the keys of every installed license
 * file by id, caches that grouping in keysFromFiles, and on each call adds the keys from getKeys
 * on top.
 */
package com.quaterio.license.keys;

import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.KeyPair;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.licenseservice.LicenseService;
import com.quaterio.license.licenseservice.LocalLicenseService;
import com.quaterio.license.licenseservice.LocalLicenseServiceImpl;
import com.quaterio.license.utils.ServiceHelper;

import java.io.IOException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeysServiceImpl implements KeysService {

	/**
	 * Filled on the first call that finds any keys. If none are found it stays empty, and the
	 * license files are read again next time.
	 */
	private Map<String,List<KeyPair>> keysFromFiles = new HashMap<String,List<KeyPair>> ();
	
	@Override
	public List<KeyPair> getKeys() throws SignatureException, IOException,
			InvalidLoginException {
		LicenseService licenseService = ServiceHelper.getLicenseService(LocalLicenseServiceImpl.ID);
		GrantedLicenses licenses = licenseService.getInstalledLicenses();
		// With no installed licenses the caller gets an empty list, not null.
		if(licenses != null)
		{
			return licenses.getKeys();
		}
		else
		{
			return new ArrayList<KeyPair>();
		}
	}

	@Override
	public Map<String,List<KeyPair>> getKeysFromAllLicenses() {
		Map<String,List<KeyPair>> result = new HashMap<String,List<KeyPair>> ();
		if(keysFromFiles.isEmpty())
		{
			LocalLicenseService licenseService = (LocalLicenseService)ServiceHelper.getLicenseService(LocalLicenseServiceImpl.ID);
			GrantedLicenses[] allInstalledLicenses = licenseService.getAllInstalledLicenses();
			for(GrantedLicenses grantedLicenses:allInstalledLicenses)
			{
				List<KeyPair> keys = grantedLicenses.getKeys();
				for(KeyPair keyPair:keys)
				{
					// Grouping by getId; two files that each hold id x give one entry with a
					// two-element list.
					if(!result.containsKey(keyPair.getId()))
					{
						result.put(keyPair.getId(), new ArrayList<KeyPair> ());
					}
					result.get(keyPair.getId()).add(keyPair);
				}
			}
			keysFromFiles.clear();
			// copy the lists so the cache does not pick up the current user's keys
			for(Map.Entry<String,List<KeyPair>> entry:result.entrySet())
			{
				keysFromFiles.put(entry.getKey(), new ArrayList<KeyPair>(entry.getValue()));
			}
		}
		else
		{
			// Callers get new lists, so the current keys added below never change the cache.
			for(Map.Entry<String,List<KeyPair>> entry:keysFromFiles.entrySet())
			{
				result.put(entry.getKey(), new ArrayList<KeyPair>(entry.getValue()));
			}
		}
		
		// Current keys are appended after the file keys, so a key present in both appears twice in
		// its list.
		try {
			List<KeyPair> currentUserKeys = getKeys();
			for(KeyPair keyPair:currentUserKeys)
			{
				if(!result.containsKey(keyPair.getId()))
				{
					result.put(keyPair.getId(), new ArrayList<KeyPair> ());
				}
				result.get(keyPair.getId()).add(keyPair);
			}
			
			return result;
		} catch (SignatureException e) {
			// On any failure the trace is printed and only the file keys are returned.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InvalidLoginException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	

}
