/*
 * STAND-IN for the maker's licence model library (com.in2soft.licensemanager.v002), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.v002;


public class KeyPair extends ModelObject {

	public String getId() {
		return (String) get("id");
	}

	public String getPublicKey() {
		return (String) get("publicKey");
	}
}
