/*
 * STAND-IN for the maker's licence model library (com.in2soft.licensemanager.v002), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.v002;

import java.security.Principal;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * A user of the licence model; JAAS subjects hold it as their principal.
 */
public abstract class AbstractUser extends ModelObject implements Principal {

	public String getUsername() {
		return (String) get("username");
	}

	@Override
	public String getName() {
		return getUsername();
	}

	public boolean isEnabled() {
		return (Boolean) get("enabled");
	}

	public Password getCurrentPassword() {
		return (Password) get("currentPassword");
	}

	/** The user's own licences. */
	public EList<License> getLicenses() {
		return list("licenses");
	}

	/** The user's own licences and, for a {@link User}, those of the profiles. */
	public EList<License> getAllLicenses() {
		return new BasicEList<License>(getLicenses());
	}
}
