/*
 * Declares a license service that can be started and stopped, reports a State, returns a current
 * time, fetches an NTP time and can reset the stored time to it, and notifies registered listeners
 * of state changes.
 */
package com.quaterio.license.timing;

import com.quaterio.license.DynamicLicenseService;
import com.quaterio.license.exception.InvalidTimeException;

import java.io.IOException;

public interface TimeTrackerService extends DynamicLicenseService {
	/**
	 * The code is 0 for OK and negative otherwise, so getCurrentTime can return it in place of a
	 * time and callers can tell the two apart by sign.
	 */
	public enum State {OK(0), INCONSISTENT(-1), NEGATIVE_TIME_PROGRESS(-2);
		private int value = 0;
		private State(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	};

	public void start();
	public boolean isActive();
	public void stop();
	public State getState();
	public long getCurrentTime();
	public Long getNtpTime();
	public long resetTimeToNtpTime() throws IOException, InvalidTimeException;
	public void addTimeTrackerStateListener(TimeTrackerStateListener listener);
}
