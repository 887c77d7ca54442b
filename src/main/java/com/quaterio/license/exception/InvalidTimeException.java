/*
 * Reports an unacceptable time reading; the three-argument form also keeps the NTP and system
 * times.
 */
package com.quaterio.license.exception;

public class InvalidTimeException extends Exception {

	private Long systemTime;
	private Long ntpTime;
	
	/**
	 * Leaves both times null, so both getters may return null.
	 */
	public InvalidTimeException(String message) {
		super(message);
	}
	public InvalidTimeException(String message, Long ntpTime, Long systemTime) {
		super(message);
		this.ntpTime = ntpTime;
		this.systemTime = systemTime;
	}
	public Long getSystemTime() {
		return systemTime;
	}
	public Long getNtpTime() {
		return ntpTime;
	}
}
