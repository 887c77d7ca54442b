/*
 * Reports a hardware id mismatch, holding the licensed and present ids plus the expiry date and
 * feature in public fields.
 */
package com.quaterio.license.exception;

import com.in2soft.licensemanager.v002.FeatureAuthorization;

import java.util.Date;

public class HardwareIdException extends Exception {

	public String licensedHardwareId; 
	public String presentHardwareId; 
	public Date expirationDate;
	public FeatureAuthorization featureAuthorization;
	
	/**
	 * Sets no message; the message-only constructor leaves all four fields null.
	 */
	public HardwareIdException(String licensedHardwareId, String presentHardwareId, Date expirationDate, FeatureAuthorization featureAuthorization) {
		this.licensedHardwareId = licensedHardwareId;
		this.presentHardwareId = presentHardwareId;
		this.expirationDate = expirationDate;
		this.featureAuthorization = featureAuthorization;
	}
	
	public HardwareIdException(String message) {
		super(message);
	}
}
