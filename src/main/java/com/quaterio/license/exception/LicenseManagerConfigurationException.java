/*
 * Unchecked exception for missing license manager configuration, so callers need not declare it.
 */
package com.quaterio.license.exception;

public class LicenseManagerConfigurationException extends RuntimeException {

	public LicenseManagerConfigurationException(String message) {
		super(message);
	}
}
