/*
 * STAND-IN for the maker's licence model library (com.in2soft.licensemanager.v002), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.v002;

import org.eclipse.emf.common.util.EList;

public class Profile extends ModelObject {

	public ProfileDefinition getProfileDefinition() {
		return (ProfileDefinition) get("profileDefinition");
	}

	public EList<License> getContainedLicenses() {
		return list("containedLicenses");
	}
}
