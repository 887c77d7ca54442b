/*
 * STAND-IN for the maker's licence-server client library (com.in2soft.licensemanager.soap.exceptions), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.soap.exceptions;

public class InvalidPasswordException extends AbstractUserStateException {

	private static final long serialVersionUID = 1L;

	public InvalidPasswordException() {
	}

	public InvalidPasswordException(String message) {
		super(message);
	}
}
