/*
 * STAND-IN for the maker's licence model library (com.in2soft.licensemanager.v002), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.v002;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class Password extends ModelObject {

	public void setPassword(String password) {
		eSet(eClass().getEStructuralFeature("password"), password);
	}

	public String getPassword() {
		return (String) get("password");
	}

	/**
	 * The password as UTF-8 bytes; encoded, the Base64 text of its SHA-256 digest, the form a licence
	 * may store instead of the plain password.
	 */
	public byte[] getPasswordEncoded(boolean encoded) {
		byte[] plain = String.valueOf(getPassword()).getBytes(StandardCharsets.UTF_8);
		if (!encoded) {
			return plain;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(plain);
			return Base64.getEncoder().encodeToString(digest).getBytes(StandardCharsets.UTF_8);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
