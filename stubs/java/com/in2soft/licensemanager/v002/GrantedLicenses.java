/*
 * STAND-IN for the maker's licence model library (com.in2soft.licensemanager.v002), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.v002;

import org.eclipse.emf.common.util.EList;

public class GrantedLicenses extends ModelObject {

	public AbstractUser getUser() {
		return (AbstractUser) get("user");
	}

	public EList<KeyPair> getKeys() {
		return list("keys");
	}

	public EList<AuthorizationLevel> getAuthorizationLevels() {
		return list("authorizationLevels");
	}
}
