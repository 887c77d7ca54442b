/*
 * Reports a failed floating license request, pairing a FloatingExceptionCause that tells callers
 * which case occurred with the underlying Throwable.
 */
package com.quaterio.license.exception;

public class FloatingLicenseRequestException extends Exception {
	private static final long serialVersionUID = 1L;
	public static enum FloatingExceptionCause{
		NO_FLOATING_PROFILES_DEFINED,NO_AVILABLE_LICENSES, SERVER_ERROR
	}
	private FloatingExceptionCause exceptionCause;

	/**
	 * The Throwable(Throwable) constructor takes the message from the cause, so it is null when
	 * cause is null.
	 */
	public FloatingLicenseRequestException(FloatingExceptionCause exceptionCause, Throwable cause){
		super(cause);
		this.exceptionCause = exceptionCause;
	}
	
	public FloatingExceptionCause getExceptionCause() {
		return exceptionCause;
	}
}
