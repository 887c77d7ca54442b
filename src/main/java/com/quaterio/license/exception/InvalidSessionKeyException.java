/*
 * Checked exception for a rejected session key, carrying no message or cause.
 */
package com.quaterio.license.exception;

public class InvalidSessionKeyException extends Exception {

	public InvalidSessionKeyException() {
	}
}
