/*
 * Signals that a licensed feature has expired, with the expiry date and the FeatureAuthorization
 * concerned as public fields.
 */
package com.quaterio.license.exception;

import com.in2soft.licensemanager.v002.FeatureAuthorization;

import java.util.Date;

public class ExpirationException extends Exception {

	public Date expirationDate;
	public FeatureAuthorization featureAuthorization;

	public ExpirationException(String message) {
		super(message);
	}
	/**
	 * Sets no message, so getMessage() returns null; the other constructor leaves both fields
	 * null.
	 */
	public ExpirationException(Date expirationDate, FeatureAuthorization featureAuthorization) {
		this.expirationDate = expirationDate;
		this.featureAuthorization = featureAuthorization;
	}
}
