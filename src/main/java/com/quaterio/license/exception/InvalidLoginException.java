/*
 * Checked exception for a rejected login, carrying only a message.
 */
package com.quaterio.license.exception;

public class InvalidLoginException extends Exception {

	public InvalidLoginException(String message) {
		super(message);
	}
}
