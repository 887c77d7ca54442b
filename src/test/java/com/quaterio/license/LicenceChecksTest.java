/*
 * Tests the local licence service directly in the test JVM, with the manager singleton, the
 * StaticLicenseProvider set to APP 2.0 before each test, and a proxy Bundle. level runs
 * getAuthorisationLevel for unit through TestLicences.as with licences granted to one user, so
 * each check sees only the licences it builds. configure resets the stored Date and turns the
 * expiration offset on; clean drops added feature authorizations so they do not carry into other
 * tests. Tests that replace shared state, the provider, listeners or the manager's running
 * monitor, put it back in finally blocks or at their end.
 */
package com.quaterio.license;

import static com.quaterio.license.TestLicences.as;
import static com.quaterio.license.TestLicences.granted;
import static com.quaterio.license.TestLicences.license;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.License;
import com.quaterio.license.LicenseChangeListener.LicenseManagerState;
import com.quaterio.license.exception.ExpirationException;
import com.quaterio.license.exception.HardwareIdException;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.exception.NoMatchingFeatureException;
import com.quaterio.license.exception.VersionMismatchException;
import com.quaterio.license.licenseableunit.ILicensableUnit;
import com.quaterio.license.licenseableunit.LicensableUnit;
import com.quaterio.license.licenseableunit.LicensableUnitProvider;
import com.quaterio.license.licenseableunit.StaticLicenseProvider;
import com.quaterio.license.licenseservice.LocalLicenseServiceImpl;
import com.quaterio.license.timing.TimeTrackerService;
import com.quaterio.license.timing.WinRegistry;
import com.quaterio.license.utils.LicenseHandler;
import com.quaterio.license.versioning.VersioningService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * The licence checks of the logged-in user through the local service, with the licensable unit of
 * the StaticLicenseProvider the manager built.
 */
class LicenceChecksTest {

	private static final long HOUR = 60 * 60 * 1000L;
	private static final String APP = "com.quaterio.app";

	private final LocalLicenseServiceImpl local = (LocalLicenseServiceImpl) LicenseManager.INSTANCE.getLocalLicenseService();
	private final StaticLicenseProvider provider = (StaticLicenseProvider) LicenseManager.INSTANCE.getService(LicensableUnitProvider.class);
	private final ILicensableUnit unit = new LicensableUnit(APP, "2.0");
	/** A bundle for the calls that log its name and version. */
	private final Bundle bundle = (Bundle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Bundle.class},
			(proxy, method, args) -> "getVersion".equals(method.getName()) ? Version.emptyVersion : "test.bundle");

	@BeforeEach
	void configure() throws Exception {
		// A stored Date of "0" keeps a Date left a day ahead by
		// monitorReportsClockSetBackAtItsNextCheck from affecting the next test.
		WinRegistry.writeStringValue(WinRegistry.HKEY_CURRENT_USER, "Software\\In2Soft", "Date", "0");
		provider.setId(APP);
		provider.setVersion("2.0");
		// With the offset on, a licence that expired 11 hours ago still passes and one 13 hours
		// ago does not, as validityCodesOfFailedChecks shows.
		LicenseManager.INSTANCE.getProperties().disableExpirationOffset = false;
	}

	@AfterEach
	void clean() {
		local.clearAdditionalFeatureAuthorizations();
	}

	private static Date inHours(long hours) {
		// Negative hours give a time in the past; the product is in long.
		return new Date(System.currentTimeMillis() + hours * HOUR);
	}

	private int level(License... licences) throws Exception {
		return as(granted("ada", true, licences), () -> local.getAuthorisationLevel(unit));
	}

	@Test
	void grantedLicenceGivesItsLevel() throws Exception {
		assertEquals(3, level(license(APP, "2.0", 3)));
	}

	@Test
	void checksOutsideSubjectAreRefused() {
		// Outside a Subject every check, including the user name, is refused with
		// InvalidLoginException.
		assertThrows(InvalidLoginException.class, () -> local.getAuthorisationLevel(unit));
		assertThrows(InvalidLoginException.class, () -> local.getLicense(APP, "2.0"));
		assertThrows(InvalidLoginException.class, local::getUserName);
		assertThrows(InvalidLoginException.class, () -> LicenseHandler.INSTANCE.checkValidity(null));
	}

	@Test
	void validityCodesOfFailedChecks() throws Exception {
		// With false as the second argument of granted, the level is -1 although the licence fits.
		assertEquals(-1, as(granted("ada", false, license(APP, "2.0", 3)), () -> local.getAuthorisationLevel(unit)));
		// With no licence at all the level is also -1.
		assertEquals(-1, level());
		// Expiry 13 hours ago is past the offset and gives LICENSE_EXPIRED_VALUE, while 11 hours
		// ago is within it and still gives level 3.
		assertEquals(Validity.LICENSE_EXPIRED_VALUE, level(license(APP, "2.0", 3, inHours(-13), null, "")));
		assertEquals(3, level(license(APP, "2.0", 3, inHours(-11), null, "")));
		// The second date, one hour in the past, makes the licence expired even though its expiry
		// is a day ahead.
		assertEquals(Validity.LICENSE_EXPIRED_VALUE, level(license(APP, "2.0", 3, inHours(24), inHours(-1), "")));
		// A non-empty hardware key that does not match this machine gives
		// INCORRECT_HARDWAREKEY_VALUE.
		assertEquals(Validity.INCORRECT_HARDWAREKEY_VALUE, level(license(APP, "2.0", 3, null, null, "12345")));
		// A licence for 1.5 does not cover unit version 2.0, and one for another id gives
		// NO_APPROPRIATE_LICENSE_VALUE.
		assertEquals(Validity.NO_APPROPRIATE_VERSION_VALUE, level(license(APP, "1.5", 3)));
		assertEquals(Validity.NO_APPROPRIATE_LICENSE_VALUE, level(license("com.quaterio.other", "2.0", 3)));
		LicenseManager.INSTANCE.getProperties().disableExpirationOffset = true;
		// With the offset disabled, the same expiry of 11 hours ago is now reported as expired.
		assertEquals(Validity.LICENSE_EXPIRED_VALUE, level(license(APP, "2.0", 3, inHours(-11), null, "")));
		EList<License> none = new BasicEList<License>();
		// An empty licence list gives code -1 even without a Subject.
		assertEquals(-1, local.getValidity(Collections.singleton(unit), none).getCode());
	}

	@Test
	void failuresAreReportedInPriorityOrder() throws Exception {
		License otherFeature = license("com.quaterio.other", "2.0", 3);
		License oldVersion = license(APP, "1.0", 3);
		License expired = license(APP, "2.0", 3, inHours(-13), null, "");
		License otherMachine = license(APP, "2.0", 3, null, null, "12345");
		// Each added licence comes one step further, and the exception thrown reflects it: no
		// matching feature, then version mismatch, then expiration, then hardware id.
		assertThrows(NoMatchingFeatureException.class, () -> local.findLicenses(unit, Arrays.asList(otherFeature)));
		assertThrows(VersionMismatchException.class, () -> local.findLicenses(unit, Arrays.asList(otherFeature, oldVersion)));
		assertThrows(ExpirationException.class, () -> local.findLicenses(unit, Arrays.asList(oldVersion, expired)));
		assertThrows(HardwareIdException.class, () -> local.findLicenses(unit, Arrays.asList(expired, otherMachine)));
		// A licence for 2.1 covers the 2.0 unit even beside one for another machine.
		assertEquals(1, local.findLicenses(unit, Arrays.asList(otherMachine, license(APP, "2.1", 3))).size());
		// A unit id ending in ".feature.group" is matched by licences for the bare id; only the
		// 2.0 licence fits.
		assertEquals(1, local.findLicenses(new LicensableUnit(APP + ".feature.group", "2.0"), Arrays.asList(oldVersion, license(APP, "2.0", 3))).size());
		// A user without licences gets an empty result, not an exception.
		assertTrue(as(granted("ada", true), () -> local.getLicense(APP, "2.0")).isEmpty());
	}

	@Test
	void highestLevelAndAdditionalAuthorizationsWin() throws Exception {
		// The highest level among fitting licences wins: 2 for 2.0, 5 for 3.0 and 4 for 2.5 give
		// 5.
		assertEquals(5, level(license(APP, "2.0", 2), license(APP, "3.0", 5), license(APP, "2.5", 4)));
		EList<FeatureAuthorization> extra = new BasicEList<FeatureAuthorization>();
		extra.add(license(APP + ".product", "9.0", 7).getFeatureAuthorization());
		// An added authorization for the ".product" id at level 7 lifts the result above the
		// licence's 2 until it is cleared.
		local.addAdditionalFeatureAuthorizations(extra);
		assertEquals(7, level(license(APP, "2.0", 2)));
		local.clearAdditionalFeatureAuthorizations();
		assertEquals(2, level(license(APP, "2.0", 2)));
	}

	@Test
	void userDetailsAndLogoOfTheLoggedInUser() throws Exception {
		GrantedLicenses licences = granted("ada", true, license(APP, "2.0", 3, inHours(24), inHours(2), ""));
		// Every user detail, the floating flag and the logo are read inside the Subject that holds
		// these licences.
		as(licences, () -> {
			assertEquals("Ada Lovelace", local.getUserName());
			assertEquals("ada", local.getUsername());
			assertEquals("Engines", local.getCompanyName());
			assertEquals("London", local.getAddress());
			assertEquals("secret", local.getPassword());
			assertEquals(Locale.UK, local.getLocale());
			assertTrue(local.hasFloatingLicense());
			assertArrayEquals(new byte[] {3}, local.getLogo(bundle));
			assertEquals(licences.getUser(), LicenseHandler.INSTANCE.getLoggedInUser());
			assertEquals("Ada Lovelace", LicenseHandler.INSTANCE.getUserName());
			return null;
		});
		// Once the Subject is left, the floating licence is no longer seen.
		assertFalse(local.hasFloatingLicense());
	}

	@Test
	void expirationDateIsTheEarliestOfAllUnits() throws Exception {
		Set<ILicensableUnit> units = new HashSet<ILicensableUnit>(Arrays.asList(unit, new LicensableUnit("com.quaterio.b", "1.0")));
		((LicenseManagerImpl) LicenseManager.INSTANCE).registerService(StaticLicenseProvider.class.getName(), new LicensableUnitProvider() {
			public Set<ILicensableUnit> getLicensableUnits() {
				return units;
			}

			public Set<ILicensableUnit> getLicensableUnits(Bundle b) {
				return units;
			}
		}, null);
		try {
			// For 10 hours the expiries are 10 and 20, for 20 hours they are 20 and 10; either way
			// the earliest, 10 hours ahead, is returned, within a minute of tolerance.
			for (int hours = 10; hours <= 20; hours += 10) {
				List<License> licences = Arrays.asList(license(APP, "2.0", 3, inHours(hours), null, ""),
						license("com.quaterio.b", "1.0", 3, inHours(30 - hours), null, ""));
				assertEquals(inHours(10).getTime(), local.getExpirationDate(bundle, licences).getTime(), 60000);
				// a licence that never expires is left out, in either order
				licences = new ArrayList<License>(Arrays.asList(license(APP, "2.0", 3, inHours(10), null, ""), license(APP, "2.0", 3)));
				// Rotating by 1 swaps the pair and by 2 restores it, so the licence without expiry
				// is seen both first and last.
				Collections.rotate(licences, hours / 10);
				assertEquals(inHours(10).getTime(), local.getExpirationDate(bundle, licences).getTime(), 60000);
			}
			// When no licence expires, the date is null.
			assertNull(local.getExpirationDate(bundle, Arrays.asList(license(APP, "2.0", 3))));
		} finally {
			((LicenseManagerImpl) LicenseManager.INSTANCE).registerService(StaticLicenseProvider.class.getName(), provider, null);
		}
	}

	@Test
	void registerLicenseReplacesTheSubjectsLicencesAndTellsListeners() throws Exception {
		java.security.KeyPairGenerator keys = java.security.KeyPairGenerator.getInstance("RSA");
		keys.initialize(1024);
		// A fresh RSA public key is set as the manager's key before any registration.
		LicenseManager.INSTANCE.getProperties().publicKey = java.util.Base64.getEncoder().encodeToString(keys.generateKeyPair().getPublic().getEncoded());
		List<String> told = new ArrayList<String>();
		LicenseFileChangeListener fileListener = () -> told.add("file");
		assertTrue(LicenseManager.INSTANCE.addLicenseFileChangeListener(fileListener));
		BlockingQueue<Integer> levels = new LinkedBlockingQueue<Integer>();
		LicenseChangeListener listener = (u, state, managerState) -> levels.add(state);
		Subject subject = new Subject();
		GrantedLicenses licences = granted("ada", true, license(APP, "2.0", 3));
		// The Subject carries the user as its principal and the licences as its only private
		// credential.
		subject.getPrincipals().add(licences.getUser());
		subject.getPrivateCredentials().add(licences);
		Subject.doAs(subject, (java.security.PrivilegedAction<Void>) () -> {
			LicenseManager.INSTANCE.addLicenseChangeListener(unit, listener);
			// A plain string that is not a licence is rejected without telling the file listener.
			local.registerLicense("not a licence");
			assertTrue(told.isEmpty());
			local.registerLicense(granted("bob", true, license(APP, "2.0", 6)));
			return null;
		});
		// Registering the second user's licences told the file listener once, replaced the
		// principal and left one private credential.
		assertEquals(Arrays.asList("file"), told);
		assertEquals("bob", subject.getPrincipals().iterator().next().getName());
		assertEquals(1, subject.getPrivateCredentials().size());
		// The listener heard 3 from the first licences, then 6 from the replacing ones.
		assertEquals(Arrays.asList(3, 6), new ArrayList<Integer>(levels));
		LicenseManager.INSTANCE.removeLicenseChangeListener(unit, listener);
		assertTrue(LicenseManager.INSTANCE.removeLicenseFileChangeListener(fileListener));
		as(licences, () -> {
			local.registerLicense(licences);
			return null;
		});
		// After both listeners are removed, registering again reaches neither of them.
		assertEquals(2, levels.size());
		assertEquals(1, told.size());
	}

	@Test
	void monitorReportsClockSetBackAtItsNextCheck() throws Exception {
		// Starting outside a Subject throws.
		assertThrows(RuntimeException.class, LicenseManager.INSTANCE::start);
		BlockingQueue<LicenseManagerState> states = new LinkedBlockingQueue<LicenseManagerState>();
		TimeTrackerService timeTracker = LicenseManager.INSTANCE.getService(TimeTrackerService.class);
		as(granted("ada", true, license(APP, "2.0", 3)), () -> {
			LicenseManager.INSTANCE.addLicenseChangeListener(unit, (u, state, managerState) -> states.add(managerState));
			LicenseManager.INSTANCE.start();
			assertTrue(timeTracker.isActive());
			Thread.sleep(1000);
			// A stored Date one day ahead makes the current time seem to run backwards at the
			// monitor's next check.
			WinRegistry.writeStringValue(WinRegistry.HKEY_CURRENT_USER, "Software\\In2Soft", "Date", String.valueOf(System.currentTimeMillis() + 24 * HOUR));
			timeTracker.getCurrentTime();
			return null;
		});
		try {
			LicenseManagerState state;
			do {
				// Other states are skipped; a null after 15 seconds ends the loop and fails the
				// assertion.
				state = states.poll(15, TimeUnit.SECONDS);
			} while (state != null && state != LicenseManagerState.LM_NEGATIVE_TIME_PROGRESS);
			assertEquals(LicenseManagerState.LM_NEGATIVE_TIME_PROGRESS, state);
		} finally {
			// The manager is stopped even on failure, and the test then waits until the time
			// tracker is inactive.
			LicenseManager.INSTANCE.stop();
		}
		TestLicences.waitUntil(() -> !timeTracker.isActive());
		assertFalse(timeTracker.isActive());
	}

	@Test
	void versionsParse() {
		VersioningService versions = LicenseManager.INSTANCE.getService(VersioningService.class);
		// "1" and "1.0.0" parse equal, and parts compare as numbers, so 1.2 comes before 1.10.
		assertEquals(versions.parse("1.0.0"), versions.parse("1"));
		assertTrue(versions.parse("1.2").compareTo(versions.parse("1.10")) < 0);
		assertEquals(0, versions.parse("1.2.3.beta").compareTo(versions.parse("1.2.3")), "the qualifier does not count");
		// Both null and the empty string parse to null.
		assertNull(versions.parse(null));
		assertNull(versions.parse(""));
	}
}
