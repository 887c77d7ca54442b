/*
 * STAND-IN for the maker's licence model library (com.in2soft.licensemanager.v002), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.v002;


public class ProfileDefinition extends ModelObject {

	public String getName() {
		return (String) get("name");
	}
}
