/*
 * Unchecked exception for a platform setup failure, carrying only a message.
 */
package com.quaterio.license.exception;

public class PlatformSetupException extends RuntimeException {

	public PlatformSetupException(String message) {
		super(message);
	}
}
