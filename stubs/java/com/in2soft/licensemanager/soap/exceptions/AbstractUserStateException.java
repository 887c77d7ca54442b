/*
 * STAND-IN for the maker's licence-server client library (com.in2soft.licensemanager.soap.exceptions), which no registry
 * serves. Written from this project's callers only.
 */
package com.in2soft.licensemanager.soap.exceptions;

/**
 * The server refused a request because of the state of the user.
 */
public class AbstractUserStateException extends Exception {

	private static final long serialVersionUID = 1L;

	public AbstractUserStateException() {
	}

	public AbstractUserStateException(String message) {
		super(message);
	}
}
