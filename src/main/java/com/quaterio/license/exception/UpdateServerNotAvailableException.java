/*
 * Checked exception signalling an unreachable update server.
 */
package com.quaterio.license.exception;

public class UpdateServerNotAvailableException extends Exception {

	public UpdateServerNotAvailableException(String message) {
		super(message);
	}
	/**
	 * Copies only e.toString() into the message; the original exception is not kept as the cause.
	 */
	public UpdateServerNotAvailableException(Exception e) {
		super(e.toString());
	}
}
