/*
 * Polls the local license service on a single background thread and tells registered listeners
 * when the authorisation level of their licensable unit changes. Listeners are kept per unit, and
 * a second map holds the last level seen for each listener, so a level callback fires only on a
 * listener's first evaluation or when its level changes. start() must run inside an authenticated
 * Subject. It launches a task that runs evaluate() again ten seconds after each pass, and adding a
 * listener also evaluates at once. When the time tracker reports a problem or the license service
 * cannot be reached, every listener receives a manager-state callback instead.
 */
package com.quaterio.license.licenseservice;

import com.quaterio.license.LicenseChangeListener;
import com.quaterio.license.LicenseManagerImpl;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.exception.PlatformSetupException;
import com.quaterio.license.licenseableunit.ILicensableUnit;
import com.quaterio.license.licenseableunit.LicensableUnitProvider;
import com.quaterio.license.timing.TimeTrackerService;
import com.quaterio.license.utils.ServiceHelper;

import java.security.AccessController;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import org.osgi.framework.Bundle;

public class BundleLicenseMonitor {

	private static final Logger LOGGER = Logger.getLogger(BundleLicenseMonitor.class.getName());
	/**
	 * One listener per unit: registering a second listener for the same unit replaces the first.
	 */
	private Map<ILicensableUnit, LicenseChangeListener> listeners = new HashMap<ILicensableUnit, LicenseChangeListener>();
	private ScheduledExecutorService executor;
	private ScheduledFuture<?> timeTrackerFuture = null;
	/**
	 * Delay in milliseconds (10 000 ms = 10 s) between the end of one pass and the start of the
	 * next.
	 */
	private final int RESCHEDULE_RATE = 10 * 1000;

	/**
	 * Keyed by listener rather than unit, so a listener registered for several units holds one
	 * shared value that each unit's step overwrites.
	 */
	private Map<LicenseChangeListener, Integer> stateMap = new HashMap<LicenseChangeListener, Integer>();

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				BundleLicenseMonitor.this.evaluate();
			} finally {
				// Rescheduling in finally keeps the polling chain alive even when evaluate()
				// throws, and because the next run is queued only after this one ends, passes
				// never overlap.
				executor.schedule(runnable, RESCHEDULE_RATE, TimeUnit.MILLISECONDS);
			}
		}
	};


	public BundleLicenseMonitor(LicenseManagerImpl licenseManager) {
		this.executor = Executors.newSingleThreadScheduledExecutor();
	}

	public void evaluate() {
		// first check current time is valid
		final TimeTrackerService timeTracker = ServiceHelper.getTimeTrackerService();
		// A time problem is reported, but the license evaluation below still runs.
		if (timeTracker != null && timeTracker.isActive() && timeTracker.getState() != TimeTrackerService.State.OK) {
			notifyInvalidTime();
		}
		try {
			LOGGER.log(Level.FINEST, "Evaluating license validity fetching LicenseService");
			LicenseService license;
			license = ServiceHelper.getLicenseService(LocalLicenseServiceImpl.ID);
			if (license != null) {
				LOGGER.log(Level.FINEST, "License Service instance: " + LicenseService.SERVICE_NAME);
				for (final Map.Entry<ILicensableUnit, LicenseChangeListener> entry : listeners.entrySet()) {
					final ILicensableUnit unit = entry.getKey();
					LOGGER.log(Level.FINEST, "Evaluating license validity for unit :" + unit.getId());
					final LicenseChangeListener listener = entry.getValue();
					final int currentState = license.getAuthorisationLevel(unit);
					// compare to last authorization level
					final Integer lastState = stateMap.get(listener);
					LOGGER.log(Level.FINEST, "Previous authorization level :" + lastState);
					// Example: the first pass reads level 2 with nothing stored, so the listener
					// is called; a later pass reading 2 is silent; a drop to 0 calls it again.
					if (lastState == null || lastState.intValue() != currentState) {
						LOGGER.log(Level.FINEST, "License State changed :" + unit.getId());
						listener.licenseStateChanged(unit, currentState, LicenseChangeListener.LicenseManagerState.LM_RUNNING);
					}
					// update state map
					stateMap.put(listener, Integer.valueOf(currentState));
				}
			} else {
				LOGGER.warning("Local license service must not be null");
				notifyInconsistent();
			}
		} catch (PlatformSetupException e) {
			// An exception from one unit ends the loop, so units after it keep their old stored
			// level until a later pass.
			LOGGER.log(Level.SEVERE, "Exception during periodic license check", e);
			notifyInconsistent();
		} catch (InvalidLoginException e) {
			LOGGER.log(Level.SEVERE, "Exception during periodic license check", e);
			notifyInconsistent();
		}
	}

	protected void notifyInvalidTime() {
		notifyState(LicenseChangeListener.LicenseManagerState.LM_NEGATIVE_TIME_PROGRESS);
	}

	protected void notifyInconsistent() {
		notifyState(LicenseChangeListener.LicenseManagerState.LM_INCONSISTENT);
	}

	protected void notifyState(final LicenseChangeListener.LicenseManagerState state) {
		for (final Map.Entry<ILicensableUnit, LicenseChangeListener> entry : listeners.entrySet()) {
			final ILicensableUnit unit = entry.getKey();
			final LicenseChangeListener listener = entry.getValue();
			// the state map is keyed by listener; a listener may not have been evaluated yet
			final Integer lastState = stateMap.get(listener);
			// Listeners not evaluated yet receive level 0 alongside the manager state.
			listener.licenseStateChanged(unit, lastState != null ? lastState.intValue() : 0, state);
		}
	}

	public void start() {
		// Only the JAAS Subject bound to the caller's access-control context is checked.
		Subject subject = Subject.getSubject(AccessController.getContext());
		if (subject != null) {
			// Further start() calls do nothing once a first run has been scheduled.
			if (this.timeTrackerFuture == null) {
				this.timeTrackerFuture = executor.schedule(runnable, 0, TimeUnit.MINUTES);
			}
		} else {
			LOGGER.warning("BundleLicenseMonitor can only get started after subject authentication. BundleLicenseMonitor not started.");
			throw new RuntimeException("BundleLicenseMonitor can only get started after subject authentication");
		}
	}

	public boolean isActive() {
		// Stays true after stop() until any pass that is running has finished.
		return !executor.isTerminated();
	}

	public void stop() {
		// Interrupts a running pass and drops the queued one; a later start() then does nothing,
		// because the future field is still set.
		this.executor.shutdownNow();
	}

	public void addLicenseChangeListener(ILicensableUnit unit, LicenseChangeListener listener) {
		this.listeners.put(unit, listener);
		LOGGER.log(Level.FINEST, "Listner Added for: " + unit.getId());
		// Evaluating right away gives the new listener its initial level, since it has no stored
		// state yet.
		evaluate();
	}

	public void addLicenseChangeListener(Bundle bndl, LicenseChangeListener listener) {
		// determine licensable units from bundle

		LicensableUnitProvider provider = ServiceHelper.getLicensableUnitProvider();
		Set<ILicensableUnit> units = provider.getLicensableUnits(bndl);
		for (ILicensableUnit unit : units) {
			// Each unit is evaluated as it is added, and evaluation runs once more after the loop.
			addLicenseChangeListener(unit, listener);
		}
		evaluate();
	}

	public boolean removeLicenseChangeListener(ILicensableUnit unit, LicenseChangeListener listener) {
		LicenseChangeListener existingListener = this.listeners.get(unit);
		// Identity comparison: only the exact listener instance registered for the unit can remove
		// it.
		if (existingListener == listener) {
			// Also reached when a null listener is passed for an unregistered unit, where get()
			// returned null; remove() then returns null and the result is false.
			if (this.listeners.remove(unit) != null) {
				return true;
			}
			// no such listener
			return false;
		}
		// unknown listener
		return false;
	}

}
