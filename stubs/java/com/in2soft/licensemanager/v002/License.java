/*
 * STAND-IN for the maker's licence model library (com.in2soft.licensemanager.v002), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.v002;

import java.util.Date;

public class License extends ModelObject {

	public FeatureAuthorization getFeatureAuthorization() {
		return (FeatureAuthorization) get("featureAuthorization");
	}

	public Date getExpiration() {
		return (Date) get("expiration");
	}

	public Date getExpirationFloat() {
		return (Date) get("expirationFloat");
	}

	public String getHardwareid() {
		return (String) get("hardwareid");
	}

	public byte[] getLogo() {
		return (byte[]) get("logo");
	}
}
