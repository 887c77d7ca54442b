package com.quaterio.license;

import com.quaterio.license.floatinglicense.FloatingLicenseService;
import com.quaterio.license.licenseableunit.ILicensableUnit;
import com.quaterio.license.licenseservice.LocalLicenseService;
import com.quaterio.license.licenseservice.RemoteLicenseService;

import java.util.Properties;

import org.osgi.framework.Bundle;

/**
 * The LicenseManager keeps track of all license informations known for the running platform.
 * 
 */
public interface LicenseManager {

	public static final String SERVER_URL = "licenseServerUrl";
	
	public enum HwCodeSource {
		SYSTEM_ONLY,
		DONGLE_ONLY,
		SYSTEM_OR_DONGLE
	}

	/**
	 * Defines how the license server is authenticated before fetching the license.
	 */
	public enum AuthenticationType {
		/**
		 * No specific server operation e.g. new fetching. Only what is known locally is going to be used.
		 */
		LOCAL,
		/**
		 * Full server based authentication. Only in case the remote server is not reachable, the local information is taken
		 */
		SERVER;
	}

	/**
	 * <p>
	 * Singleton Instance
	 */
	LicenseManager INSTANCE = new LicenseManagerImpl();

	void setProperties(Properties properties);

	void setProperties(LicenseManagerProperties properties);
	
	LicenseManagerProperties getProperties();

	/**
	 * Direct access to the local license service
	 * 
	 * @return the LocalLicenseService instance
	 */
	LocalLicenseService getLocalLicenseService();

	/**
	 * Direct access to the remote license service
	 * 
	 * @return the RemoteLicenseService instance
	 */
	RemoteLicenseService getRemoteLicenseService();

	/**
	 * Direct access to the floating license service
	 * 
	 * @return the FloatingLicenseService instance
	 */
	FloatingLicenseService getFloatingLicenseService();

	boolean addLicenseFileChangeListener(LicenseFileChangeListener licenseFileChangeListener);

	boolean removeLicenseFileChangeListener(LicenseFileChangeListener licenseFileChangeListener);

	void addLicenseChangeListener(ILicensableUnit licensableUnit, LicenseChangeListener licenseChangeListener);

	/**
	 * This will install a listener for all license related things in the plug-in. One specific plug-in can also be checked
	 * 
	 * @param bundle
	 * @param licenseChangeListener
	 */
	void addLicenseChangeListener(Bundle bundle, LicenseChangeListener licenseChangeListener);

	void removeLicenseChangeListener(ILicensableUnit licensableUnit, LicenseChangeListener licenseChangeListener);

	void start();
	
	void stop();
	
	public <T extends Service> T  getService(Class<T> interface_class, String id);

	public <T extends Service> T  getService(Class<T> interface_class);
	
	public Object  getService(String name_interface, String id);
}
