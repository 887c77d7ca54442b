/*
 * STAND-IN for the maker's licence model library (com.in2soft.licensemanager.v002), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.v002;


public class RegistrationRequest extends ModelObject {

	public String getEmail() {
		return (String) get("email");
	}
}
