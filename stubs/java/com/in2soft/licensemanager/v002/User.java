/*
 * STAND-IN for the maker's licence model library (com.in2soft.licensemanager.v002), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.v002;

import org.eclipse.emf.common.util.EList;

public class User extends AbstractUser {

	public String getFirstname() {
		return (String) get("firstname");
	}

	public String getLastname() {
		return (String) get("lastname");
	}

	public String getCompany() {
		return (String) get("company");
	}

	public String getAddress() {
		return (String) get("address");
	}

	public String getLocale() {
		return (String) get("locale");
	}

	public EList<Profile> getProfiles() {
		return list("profiles");
	}

	@Override
	public EList<License> getAllLicenses() {
		EList<License> all = super.getAllLicenses();
		for (Profile profile : getProfiles()) {
			all.addAll(profile.getContainedLicenses());
		}
		return all;
	}
}
