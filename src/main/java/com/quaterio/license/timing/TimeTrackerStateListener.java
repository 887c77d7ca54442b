package com.quaterio.license.timing;

/**
 * Listeners can register with the time tracking service and receive time service
 * state change events.
 */
public interface TimeTrackerStateListener {

	public void timeTrackerStateChange(TimeTrackerService.State newState);

}
