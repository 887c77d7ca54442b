/*
 * STAND-IN for the maker's licence model library (com.in2soft.licensemanager.v002), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.v002;


public class AuthorizationLevel extends ModelObject {

	public int getId() {
		return (Integer) get("id");
	}

	public String getName() {
		return (String) get("name");
	}
}
