package com.quaterio.license;

import static com.quaterio.license.TestLicences.as;
import static com.quaterio.license.TestLicences.granted;
import static com.quaterio.license.TestLicences.license;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaterio.license.exception.InvalidTimeException;
import com.quaterio.license.exception.PlatformSetupException;
import com.quaterio.license.licenseableunit.LicensableUnitProvider;
import com.quaterio.license.licenseableunit.StaticLicenseProvider;
import com.quaterio.license.timing.TimeTrackerService;
import com.quaterio.license.timing.TimeTrackerService.State;
import com.quaterio.license.timing.WinRegistry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Time tracking over the preferences of this test run, and NTP against chrony serving 127.0.0.1.
 */
class TimeTrackerTest {

	private static final String KEY = "Software\\In2Soft";
	private final TimeTrackerService timeTracker = LicenseManager.INSTANCE.getService(TimeTrackerService.class);

	@BeforeEach
	void configure() throws Exception {
		// With "0" stored, the first read in currentTimeIsStored finds a past time and is expected
		// to report OK.
		WinRegistry.writeStringValue(WinRegistry.HKEY_CURRENT_USER, KEY, "Date", "0");
		// This goes into the shared properties of LicenseManager.INSTANCE, so getNtpTime can reach
		// the chrony process that ntpTimeFromTheLocalServer starts on this host.
		LicenseManager.INSTANCE.getProperties().NTPServerList.add("127.0.0.1");
	}

	private static String stored() throws Exception {
		// The result is read back as text, so assertions compare it with String.valueOf of the
		// returned long.
		return WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER, KEY, "Date");
	}

	@Test
	void currentTimeIsStored() throws Exception {
		long before = System.currentTimeMillis();
		long now = timeTracker.getCurrentTime();
		// The returned time must lie between the two clock reads taken around the call.
		assertTrue(now >= before && now <= System.currentTimeMillis());
		assertEquals(String.valueOf(now), stored());
		assertEquals(State.OK, timeTracker.getState());
	}

	@Test
	void clockSetBackAndInconsistentStorageAreDetected() throws Exception {
		List<State> heard = new ArrayList<State>();
		timeTracker.addTimeTrackerStateListener(heard::add);
		// The stored time is 11 × 60 × 1000 = 660000 ms ahead, so the clock appears to have gone
		// back by that much.
		WinRegistry.writeStringValue(WinRegistry.HKEY_CURRENT_USER, KEY, "Date", String.valueOf(System.currentTimeMillis() + 11 * 60 * 1000));
		// In this state getCurrentTime returns the state's numeric value instead of a time.
		assertEquals(State.NEGATIVE_TIME_PROGRESS.getValue(), timeTracker.getCurrentTime());
		assertEquals(State.NEGATIVE_TIME_PROGRESS, timeTracker.getState());
		assertTrue(heard.contains(State.NEGATIVE_TIME_PROGRESS));
		// "yesterday" cannot be parsed as milliseconds.
		WinRegistry.writeStringValue(WinRegistry.HKEY_CURRENT_USER, KEY, "Date", "yesterday");
		long repaired = timeTracker.getCurrentTime();
		// INCONSISTENT must be second to last, so exactly one later state, the recovery, follows
		// it in the same call.
		assertEquals(State.INCONSISTENT, heard.get(heard.size() - 2), "told, then recovered");
		assertEquals(String.valueOf(repaired), stored());
		// A key that does not exist gives null, and hive 0 is rejected with
		// IllegalArgumentException.
		assertNull(WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER, "Software\\Nobody", "Date"));
		assertThrows(IllegalArgumentException.class, () -> WinRegistry.readString(0, KEY, "Date"));
	}

	@Test
	void licenceCheckIsRefusedWithTheClockSetBack() throws Exception {
		StaticLicenseProvider provider = (StaticLicenseProvider) LicenseManager.INSTANCE.getService(LicensableUnitProvider.class);
		provider.setId("com.quaterio.app");
		provider.setVersion("1.0");
		// One hour is 3600000 ms ahead.
		WinRegistry.writeStringValue(WinRegistry.HKEY_CURRENT_USER, KEY, "Date", String.valueOf(System.currentTimeMillis() + 60 * 60 * 1000));
		// Even a granted licence for this id and version is refused while the stored time is
		// ahead.
		assertThrows(PlatformSetupException.class,
				() -> as(granted("ada", true, license("com.quaterio.app", "1.0", 3)), () -> LicenseManager.INSTANCE.getLocalLicenseService().getLicense("com.quaterio.app", "1.0")));
	}

	@Test
	void startAndStop() throws Exception {
		assertFalse(timeTracker.isActive());
		timeTracker.start();
		assertTrue(timeTracker.isActive());
		timeTracker.stop();
		// Stopping may complete later, so the test polls rather than asserting at once.
		TestLicences.waitUntil(() -> !timeTracker.isActive());
		assertFalse(timeTracker.isActive());
	}

	@Test
	void ntpTimeFromTheLocalServer(@TempDir Path dir) throws Exception {
		Process chrony = TestLicences.startNtpServer(dir);
		try {
			Long ntp = null;
			// The test tries up to 10 times, because a freshly started chrony may not answer yet
			// and a missed answer gives null.
			for (int i = 0; i < 10 && ntp == null; i++) {
				ntp = timeTracker.getNtpTime();
			}
			assertNotNull(ntp, "chrony answers");
			assertEquals(System.currentTimeMillis(), ntp, 5000);
			long reset = timeTracker.resetTimeToNtpTime();
			assertEquals(String.valueOf(reset), stored());
		} finally {
			chrony.destroy();
			// Waiting for the process to end ensures that nothing answers the checks below.
			chrony.waitFor();
		}
		assertNull(timeTracker.getNtpTime());
		// With no server answering, a reset cannot get a time and throws an exception that carries
		// a message.
		InvalidTimeException e = assertThrows(InvalidTimeException.class, timeTracker::resetTimeToNtpTime);
		assertNotNull(e.getMessage());
	}
}
