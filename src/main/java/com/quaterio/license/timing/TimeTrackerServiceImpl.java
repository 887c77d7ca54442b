/*
 * Detects the system clock going backwards by keeping a last-seen timestamp through WinRegistry
 * and comparing it with the system time. After start, a single-thread executor runs the check
 * about once a minute, and getCurrentTime runs it on demand. Each check either overwrites the
 * stored value with the current time and sets OK, or leaves it alone and sets
 * NEGATIVE_TIME_PROGRESS. Storage errors set INCONSISTENT, and every state assignment is pushed to
 * the registered listeners. resetTimeToNtpTime overwrites the stored value with a time from NTP
 * servers, provided it is within a day of the system clock.
 */
package com.quaterio.license.timing;

import com.quaterio.license.LicenseManager;
import com.quaterio.license.LicenseManagerImpl;
import com.quaterio.license.LicenseManagerProperties;
import com.quaterio.license.exception.InvalidTimeException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * Implementation of time tracking service.
 *
 * The last seen time is stored periodically in the user scope of the registry
 * and checked against the system time to detect backward time progress.
 */
public class TimeTrackerServiceImpl implements TimeTrackerService {

	private static final Logger LOGGER = Logger.getLogger(TimeTrackerServiceImpl.class.getName());

	private static final String IN2SOFT_KEY = "Software\\In2Soft";
	private static final String DATE_KEY = "Date";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the largest NTP-to-system gap that resetTimeToNtpTime
	 * accepts.
	 */
	private static final long ALLOWED_SYSTIME_OFFSET = 24 * 60 * 60 * 1000L;

	// HKEY_CURRENT_USER
	private static final int REGISTRY_ROOT = -2147483647;

	/**
	 * Created lazily by start and replaced only once the previous one has terminated.
	 */
	private ScheduledExecutorService executor;

	/**
	 * Starts as OK and holds whatever the last setState call assigned.
	 */
	private State state = State.OK;

	private final int RESCHEDULE_RATE = 1; // in minutes
	/**
	 * 10 * 60 * 1000 = 600,000 ms, how far the stored time may be ahead of the system clock before
	 * the check reports NEGATIVE_TIME_PROGRESS.
	 */
	private final long ALLOWED_OFFSET = 10 * 60 * 1000;

	private Set<TimeTrackerStateListener> listeners = new HashSet<TimeTrackerStateListener>();

	/**
	 * Reschedules itself after each run instead of using a fixed-rate schedule, so a new run
	 * starts one minute after the previous one finishes.
	 */
	private Runnable timeStorage = new Runnable() {
		public void run() {
			try {
				// The finally block keeps the chain alive even when this throws a runtime
				// exception, which would otherwise end the periodic checks.
				checkAndStoreTime();
			} finally {
				// always reschedule, also if something goes wrong
				executor.schedule(timeStorage, RESCHEDULE_RATE, TimeUnit.MINUTES);
			}
		}
	};

	public TimeTrackerServiceImpl(LicenseManagerImpl licenseManager) {
	}

	/**
	 * Each call schedules one more self-rescheduling chain, so calling start twice on a live
	 * executor runs two chains side by side.
	 */
	public void start() {
		if (executor == null || executor.isTerminated()) {
			executor = Executors.newSingleThreadScheduledExecutor();
		}
		executor.schedule(timeStorage, RESCHEDULE_RATE, TimeUnit.MINUTES);
	}
	
	/**
	 * After stop this can still report true until the running task has ended, because shutdownNow
	 * does not wait for termination.
	 */
	public boolean isActive(){
		if(executor != null && !executor.isTerminated()){
			return true;
		}
		else{
			return false;
		}
	}

	public void stop() {
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	/**
	 * Returns 0 when nothing is stored or when reading fails, so a missing value always passes the
	 * backward-time check that follows.
	 */
	protected long getLastStoredTime() {
		long lastTimestamp = 0;
		String lastTimestamp_String = null;
		try {
			lastTimestamp_String = WinRegistry.readString(REGISTRY_ROOT, IN2SOFT_KEY, DATE_KEY);
			if (lastTimestamp_String != null) {
				lastTimestamp = Long.parseLong(lastTimestamp_String);
			}
		} catch (NumberFormatException e) {
			LOGGER.log(Level.WARNING, "Exception during time retrieval from persistent storage (t=" + lastTimestamp_String + ")", e);
			setState(TimeTrackerService.State.INCONSISTENT);
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.WARNING, "Exception during time retrieval from persistent storage", e);
			setState(TimeTrackerService.State.INCONSISTENT);
		} catch (IllegalAccessException e) {
			LOGGER.log(Level.WARNING, "Exception during time retrieval from persistent storage", e);
			setState(TimeTrackerService.State.INCONSISTENT);
		} catch (InvocationTargetException e) {
			LOGGER.log(Level.WARNING, "Exception during time retrieval from persistent storage", e);
			setState(TimeTrackerService.State.INCONSISTENT);
		}
		return lastTimestamp;
	}

	/**
	 * Listeners are called on the calling thread for every assignment, including ones that repeat
	 * the current state.
	 */
	private void setState(State newState) {
		this.state = newState;
		for (TimeTrackerStateListener listener : listeners) {
			listener.timeTrackerStateChange(newState);
		}
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public long getCurrentTime() {
		// Runs a full check first, so the result reflects the current clock rather than the last
		// periodic run.
		checkAndStoreTime();

		if(state != State.OK) {
			return state.getValue();
		} else {
			// In the OK case the check has just written the current system time, so this normally
			// returns that value as read back from storage.
			return getLastStoredTime();
		}
	}

	private void checkAndStoreTime() {
		try {
			long currentTimestamp = System.currentTimeMillis();
			// If reading failed, this is 0 and INCONSISTENT has already been set, but the branch
			// below then sets OK and rewrites the value.
			long lastTimestamp = getLastStoredTime();
			// Example: stored 12:15, system 12:00, and 12:15 < 12:10 is false, so
			// NEGATIVE_TIME_PROGRESS is set. With the clock at 12:06 the test passes and 12:06 is
			// stored.
			if (lastTimestamp < currentTimestamp + ALLOWED_OFFSET) {
				setState(TimeTrackerService.State.OK);
				writeTimeToPersistentStorage(currentTimestamp);
			} else {
				setState(TimeTrackerService.State.NEGATIVE_TIME_PROGRESS);
				// Nothing is written here, so the state stays negative until the clock comes
				// within ALLOWED_OFFSET of the stored value.
				return;
			}

		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.WARNING, "Exception during periodic time storage", e);
			setState(TimeTrackerService.State.INCONSISTENT);
		} catch (IllegalAccessException e) {
			LOGGER.log(Level.WARNING, "Exception during periodic time storage", e);
			setState(TimeTrackerService.State.INCONSISTENT);
		} catch (InvocationTargetException e) {
			LOGGER.log(Level.WARNING, "Exception during periodic time storage", e);
			setState(TimeTrackerService.State.INCONSISTENT);
		}
	}

	private void writeTimeToPersistentStorage(long currentTimestamp) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// The key is created before writing so that the first write works on a machine that has no
		// stored value yet.
		WinRegistry.createKey(REGISTRY_ROOT, IN2SOFT_KEY);
		WinRegistry.writeStringValue(REGISTRY_ROOT, IN2SOFT_KEY, DATE_KEY, String.valueOf(currentTimestamp));
	}
	
	@Override
	public Long getNtpTime() {
		NTPUDPClient client = new NTPUDPClient();
		// Each server request waits at most 3000 ms, so trying every listed server can take
		// several seconds.
		client.setDefaultTimeout(3000);
		TimeInfo timingInfo = null;
		try {
			client.open();
			String[] serverAddresses = getNTPServers();
			if (serverAddresses == null || serverAddresses.length == 0) {
				LOGGER.log(Level.WARNING, "No NTP servers to contact.");
				return null;
			} else {
				// Servers are tried in order and the loop stops at the first reply. Lookup
				// failures are IOExceptions too, so unresolvable names are just skipped.
				for (String serverAddress : serverAddresses) {
					try {
						InetAddress hostAddr = InetAddress.getByName(serverAddress);
						timingInfo = client.getTime(hostAddr);
						timingInfo.computeDetails();
						break;
					} catch (IOException ioe) {
						LOGGER.log(Level.INFO, "Exception during NTP server connection setup ("+serverAddress+")", ioe);
					}
				}
			}
		} catch (SocketException e) {
			LOGGER.log(Level.WARNING, "Exception during socket access for NTP time retrieval", e);
		}
		if (timingInfo != null) {
			// Uses the receive timestamp of the server's reply message, converted to Java
			// milliseconds.
			return timingInfo.getMessage().getReceiveTimeStamp().getTime();
		} else {
			return null;
		}
	}

	@Override
	public long resetTimeToNtpTime() throws IOException, InvalidTimeException {
		try {
			Long ntpTime = getNtpTime();
			if (ntpTime == null) {
				throw new InvalidTimeException("Time servers cannot be reached.");
			}
			long systemTime = System.currentTimeMillis();
			
			// Example: an NTP time 25 hours ahead gives a difference of 90,000,000 ms, which is at
			// least 86,400,000 ms, so the reset is refused.
			if (Math.abs(ntpTime - systemTime) >= ALLOWED_SYSTIME_OFFSET) {
				throw new InvalidTimeException("Time from NTP servers has more than 24 hours time difference to local system time.", ntpTime, systemTime);
			}
			// The state is not changed here. If the system clock is more than ten minutes behind
			// this value, the next check reports NEGATIVE_TIME_PROGRESS.
			writeTimeToPersistentStorage(ntpTime);
			return ntpTime;
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		} catch (InvocationTargetException e) {
			throw new IOException(e);
		}
	}

	public void addTimeTrackerStateListener(TimeTrackerStateListener timeTrackerListener){
		listeners.add(timeTrackerListener);
	}

	/**
	 * The four built-in servers always come first and configured servers are appended after them,
	 * so the returned array is never empty.
	 */
	private String[] getNTPServers() {
		List<String> internalServerList = new LinkedList<String>();
		internalServerList.add("0.europe.pool.ntp.org");
		internalServerList.add("1.europe.pool.ntp.org");
		internalServerList.add("2.europe.pool.ntp.org");
		internalServerList.add("3.europe.pool.ntp.org");
		LicenseManagerProperties properties = LicenseManager.INSTANCE.getProperties();
		if (properties.NTPServerList != null && properties.NTPServerList.size() > 0) {
			internalServerList.addAll(properties.NTPServerList);
		}
		else{
			LOGGER.log(Level.FINER, "There are no additional NTP servers");
		}
		return internalServerList.toArray(new String[1]);
	}
}
