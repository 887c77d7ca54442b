/*
 * Keeps a server URL and public key in licenseserver.properties in the JVM working directory,
 * shared through the single INSTANCE created when the class loads. The file is read once at
 * construction; each setter pushes the value into LicenseManager.INSTANCE's properties, updates
 * its own field, then rewrites the file. Read and write errors print stack traces and are
 * otherwise ignored, so a missing file yields empty strings.
 */
package com.quaterio.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public final class LicenseServerProperties {	
	
	private final String STORAGE_ID = "licenseserver.properties";
	private final String SERVER_URL_PROPERTY = "serverUrl";
	private final String PUBLIC_KEY_PROPERTY = "publicKey";
	
	private String serverUrl;
	private String publicKey;
	
	public static LicenseServerProperties INSTANCE = new LicenseServerProperties();
	
	private LicenseServerProperties() {
		loadSettings();        
    }	
	
	private void loadSettings() {
		Properties properties = getProperties();
		// A missing file or key yields an empty string, so both fields start non-null.
		serverUrl = properties.getProperty(SERVER_URL_PROPERTY, "");				
		publicKey = properties.getProperty(PUBLIC_KEY_PROPERTY, "");			
		
	}
	
	private void saveSettings() {		
		// Rereads the file so keys other than these two survive the rewrite.
		Properties prefs = getProperties();
		if (serverUrl != null) {
			prefs.put(SERVER_URL_PROPERTY, serverUrl);
		}
		else {
			prefs.put(SERVER_URL_PROPERTY, "");
		}
		
		// Properties rejects null values, so a null publicKey throws NullPointerException here,
		// unlike serverUrl, which becomes an empty string.
		prefs.put(PUBLIC_KEY_PROPERTY, publicKey);  
		
		String propertiesFileName = getPropertiesFileName();
		OutputStream output = null;
		try {				
			output = new FileOutputStream(propertiesFileName);
			prefs.store(output, null);					 
		} catch (IOException io) {
			io.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns an empty Properties when the file is missing or unreadable.
	 */
	protected Properties getProperties(){
		
		String propertiesFileName = getPropertiesFileName();
		InputStream is = null;
		Properties prefs = new Properties();
		try {
			is = new FileInputStream(propertiesFileName);
			prefs.load(is);			
		} catch(FileNotFoundException e) {			
			e.printStackTrace();

		} catch (IOException e) {			
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {					
					e.printStackTrace();
				}
			}
		}
		
		return prefs;	
	}
	
	private String getPropertiesFileName() {
		// Resolved against user.dir at each call, so loading and saving use the directory current
		// at that moment.
		return System.getProperty("user.dir") + File.separator + STORAGE_ID;
	}
	
	public String getServerUrl() {		
		return serverUrl;
	}
	
	public void setServerUrl(String serverUrl) {		
		try {
			// An invalid URL leaves the manager's URL unchanged, yet the string is still stored
			// and saved.
			LicenseManager.INSTANCE.getProperties().serverUrl = new URL(serverUrl);			
		} catch (MalformedURLException e) {		
		}			
		this.serverUrl = serverUrl;
		
		saveSettings();
	}
	
	public String getPublicKey() {				
		return publicKey;
	}
	
	public void setPublicKey(String publicKey) {		
		this.publicKey = publicKey;
		
		LicenseManager.INSTANCE.getProperties().publicKey = publicKey;		
		saveSettings();
	}	
				
}
