/*
 * STAND-IN for the maker's licence model library (com.in2soft.licensemanager.v002), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.v002;


public class FeatureAuthorization extends ModelObject {

	public Feature getFeature() {
		return (Feature) get("feature");
	}

	public String getGrantedVersion() {
		return (String) get("grantedVersion");
	}

	public AuthorizationLevel getAuthorizationLevel() {
		return (AuthorizationLevel) get("authorizationLevel");
	}
}
