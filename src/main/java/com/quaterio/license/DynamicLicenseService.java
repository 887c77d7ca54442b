package com.quaterio.license;

/**
 * The dynamic license service is an optional service, that can periodically sync license information with a remote service.
 * 
 */
public interface DynamicLicenseService extends Service {
	/**
	 * Starts the service. Depending on the implementation, the service might query the server in the given intervals.
	 */
	void start();

	/**
	 * Stops the service. 
	 */
	void stop();
}
