/*
 * Checked exception for license store failures.
 */
package com.quaterio.license.exception;

public class LicenseStoreException extends Exception {

	public LicenseStoreException(String message) {
		super(message);
	}
	/**
	 * Keeps only the wrapped exception's toString text; getCause() stays null.
	 */
	public LicenseStoreException(Exception e) {
		super(e.toString());
	}
}
