/*
 * Starts one Equinox framework for the whole class, with its config.ini rewritten so the plug-in
 * loads from the built classes beside a contributing test bundle, and drives the plug-in only by
 * reflection through its bundle. call, manager and field load classes through the plug-in's bundle
 * and reach members by name; names and thrown turn results and failures into strings to compare;
 * inHost carries licence objects from the test's class loader into the plug-in's through XML. All
 * tests share the running framework, the temporary directory and the manager singleton, so state
 * that an ordered test leaves behind, such as the unit added in test 1 or registered licences, is
 * seen by the tests after it. Tests without @Order run after the ordered ones.
 */
package com.quaterio.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.in2soft.licensemanager.converter.EmfXmlConverter;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.quaterio.license.timing.WinRegistry;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;

import javax.security.auth.Subject;
import javax.xml.ws.Endpoint;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.Bundle;

import stubs.licenseserver.LicenseServerStandIn;

/**
 * The plug-in in a real Equinox with the Eclipse bundles it needs and a contributing test bundle.
 * The test reaches the plug-in's classes through its bundle, since the framework runs its own copy.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EquinoxTest {

	/**
	 * The plug-in's bundle, through which every reflective call loads its classes.
	 */
	private static Bundle license;
	private static Bundle contributor;
	/**
	 * The temporary root holding the configuration, workspace, secure storage, password file and
	 * NTP server folder.
	 */
	private static Path dir;

	/**
	 * Starts the host as run-equinox.sh does: its config.ini, with the built classes as the plug-in
	 * and the contributing test bundle, and its options, with folders of this test.
	 */
	@BeforeAll
	static void launch() throws Exception {
		dir = Files.createTempDirectory("equinox");
		// Sets the stored Date value to "0" before the framework starts, as LicenceChecksTest does
		// before each test; that class shows a Date later than now makes the manager report
		// negative time progress.
		WinRegistry.writeStringValue(WinRegistry.HKEY_CURRENT_USER, "Software\\In2Soft", "Date", "0");
		Path configuration = Files.createDirectories(dir.resolve("configuration"));
		// replaceFirst swaps the plug-in jar entry, including any non-blank prefix before its
		// name, for two references: the contributor classes marked @start and the built plug-in
		// classes; quoteReplacement keeps backslashes or dollar signs in absolute paths from being
		// read as group references.
		Files.writeString(configuration.resolve("config.ini"), Files.readString(Path.of("equinox/config.ini")).replaceFirst("\\S*com\\.quaterio\\.license-1\\.0\\.0\\.jar",
				Matcher.quoteReplacement("reference:file:" + new File("target/test-classes/contributor").getAbsolutePath() + "@start,reference:file:"
						+ new File("target/classes").getAbsolutePath())));
		// -data gives the workspace under which test 1 expects a p2 folder; the keyring and
		// password options point secure storage at files of this test, the password file being
		// written first so its path can be passed.
		EclipseStarter.main(new String[] {"-configuration", configuration.toString(), "-data", Files.createDirectories(dir.resolve("workspace")).toString(),
				"-eclipse.keyring", dir.resolve("secure_storage").toString(),
				"-eclipse.password", Files.writeString(dir.resolve("password"), "storage password").toString(), "-consoleLog"});
		// A bundle not found leaves its field null, and the tests that use it then fail with a
		// NullPointerException.
		for (Bundle bundle : EclipseStarter.getSystemBundleContext().getBundles()) {
			if ("com.quaterio.license".equals(bundle.getSymbolicName())) {
				license = bundle;
			} else if ("com.quaterio.test.contributor".equals(bundle.getSymbolicName())) {
				contributor = bundle;
			}
		}
	}

	@AfterAll
	static void shutDown() throws Exception {
		// Stops the framework once, after every test of the class.
		EclipseStarter.shutdown();
	}

	/** Calls a public method of an object, or of a class (given by name) of the plug-in's bundle. */
	static Object call(Object target, String method, Object... args) throws Exception {
		// A String target names a class that is loaded through the plug-in's bundle and is called
		// statically, so the framework's copy of the class is used and not the one on the test
		// class path.
		Class<?> type = target instanceof String ? license.loadClass((String) target) : target.getClass();
		// getMethods gives only public methods, inherited ones included, so a matching name and
		// argument count can still fit several overloads.
		for (Method candidate : type.getMethods()) {
			if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
				try {
					// Example: for call(manager, "getService", name, null), args has two elements;
					// a getService whose first parameter is not a String makes invoke throw
					// IllegalArgumentException, and the loop moves on to the next overload.
					return candidate.invoke(target instanceof String ? null : target, args);
				} catch (IllegalArgumentException e) {
					continue;
				} catch (InvocationTargetException e) {
					// The plug-in's own exception is rethrown, so thrown reports its simple name;
					// an Error cause is wrapped because this method may only throw Exception.
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new IllegalStateException(e.getCause());
				}
			}
		}
		// Reached when no public method has this name and argument count, or when every such
		// method refused the arguments.
		throw new NoSuchMethodException(method);
	}

	static Object manager() throws Exception {
		// The manager is the framework-side singleton from the static INSTANCE field.
		return license.loadClass("com.quaterio.license.LicenseManager").getField("INSTANCE").get(null);
	}

	static Object field(Object target, String name) throws Exception {
		// getField finds only public fields, so the properties read below must be public on the
		// plug-in's class.
		return target.getClass().getField(name).get(target);
	}

	@Test
	void activatorRegistersTheServicesAndTheManagerFindsThem() throws Exception {
		assertEquals(Bundle.ACTIVE, license.getState());
		// The plug-in bundle must have eleven registered services; the loop then looks up nine of
		// them by interface name.
		assertEquals(11, license.getRegisteredServices().length);
		Object manager = manager();
		for (String service : new String[] {"timing.TimeTrackerService", "licenseableunit.LicensableUnitProvider", "storage.LicenseStorageService",
				"hardwareid.HardwareIdService", "versioning.VersioningService", "decryption.DecryptionService", "keys.KeysService",
				"floatinglicense.FloatingLicenseService", "verification.SystemVerificationService"}) {
			assertNotNull(call(manager, "getService", "com.quaterio.license." + service, null), service);
		}
		assertTrue(call(manager, "getLocalLicenseService").getClass().getName().endsWith("LocalLicenseServiceImpl"));
		assertTrue(call(manager, "getRemoteLicenseService").getClass().getName().endsWith("RemoteLicenseServiceImpl"));
		assertNotNull(call(manager, "findService", "com.quaterio.license.keys.KeysService", null));
		// An arbitrary service can be registered through the manager, which reports success with
		// true.
		assertTrue((Boolean) call(manager, "registerService", "java.lang.Runnable", (Runnable) () -> { }, null));
		// Stopping the plug-in must unregister all its services and clear the Activator's context;
		// it is started again so the framework ends the class in its running state.
		license.stop();
		assertNull(license.getRegisteredServices());
		assertNull(call("com.quaterio.license.Activator", "getContext"));
		license.start();
	}

	@Test
	void propertiesFromTheExtensionPoint() throws Exception {
		String userDir = System.getProperty("user.dir");
		// user.dir is redirected to the temporary directory while the properties are built and is
		// set back in the finally block, so later tests keep the original value.
		System.setProperty("user.dir", dir.toString());
		try {
			// Each new instance reads its sources again; this first one takes every value from the
			// contributor's extension.
			Object properties = license.loadClass("com.quaterio.license.LicenseManagerProperties").getConstructor().newInstance();
			assertEquals("contributed key", field(properties, "publicKey"));
			assertEquals("http://127.0.0.1:9/", field(properties, "serverUrl").toString());
			assertEquals("SYSTEM_ONLY", field(properties, "hwCodeSource").toString());
			assertEquals(Boolean.FALSE, field(properties, "encryption"));
			assertEquals(Boolean.TRUE, field(properties, "trustInvalidCertificates"));
			assertEquals(false, field(properties, "showPasswordField"));
			assertEquals(false, field(properties, "showLanguageSelection"));
			assertEquals(true, field(properties, "showLicenseServerSettingsDialog"));
			assertEquals(Boolean.TRUE, field(properties, "disableExpirationOffset"));
			assertEquals("[127.0.0.1]", field(properties, "NTPServerList").toString());
			// Values set on the LicenseServerProperties singleton take precedence over the
			// contributed key and URL in instances built afterwards.
			Object stored = license.loadClass("com.quaterio.license.LicenseServerProperties").getField("INSTANCE").get(null);
			call(stored, "setServerUrl", "http://127.0.0.1:10/");
			call(stored, "setPublicKey", "stored key");
			properties = license.loadClass("com.quaterio.license.LicenseManagerProperties").getConstructor().newInstance();
			assertEquals("stored key", field(properties, "publicKey"));
			assertEquals("http://127.0.0.1:10/", field(properties, "serverUrl").toString());
			// A system property with this name overrides even the stored URL; it is cleared in the
			// finally block so later tests see the stored one.
			System.setProperty(LicenseManager.SERVER_URL, "http://127.0.0.1:11/");
			properties = license.loadClass("com.quaterio.license.LicenseManagerProperties").getConstructor().newInstance();
			assertEquals("http://127.0.0.1:11/", field(properties, "serverUrl").toString());
		} finally {
			System.clearProperty(LicenseManager.SERVER_URL);
			System.setProperty("user.dir", userDir);
		}
	}

	static Set<String> names(Object units) {
		// A TreeSet sorts the unit strings, so the expected text, such as "[a 1.0, b 2.0]", does
		// not depend on the iteration order of the returned set.
		Set<String> names = new TreeSet<String>();
		for (Object unit : (Set<?>) units) {
			names.add(unit.toString());
		}
		return names;
	}

	/**
	 * Returns null when the call succeeds, otherwise the simple name of what it threw.
	 */
	static String thrown(Object target, String method, Object... args) {
		try {
			call(target, method, args);
			return null;
		} catch (Exception e) {
			return e.getClass().getSimpleName();
		}
	}

	@Test
	@Order(1)
	void licensableUnitsFromTheGeneratedProfile() throws Exception {
		Object provider = call(manager(), "getService", "com.quaterio.license.licenseableunit.LicensableUnitProvider", null);
		assertEquals("[com.quaterio.test.contributor 1.0.0]", names(call(provider, "getLicensableUnits")).toString());
		// The first lookup of units leaves a p2 folder in the workspace given with -data.
		assertTrue(Files.isDirectory(dir.resolve("workspace/p2")));
		assertEquals("[com.quaterio.test.contributor 1.0.0]", names(call(provider, "getLicensableUnits", license)).toString());
		Class<?> unitType = license.loadClass("com.quaterio.license.licenseableunit.ILicensableUnit");
		// The array must have the plug-in's own ILicensableUnit as element type; an Object array
		// would make invoke throw IllegalArgumentException, and call would then end in
		// NoSuchMethodException.
		Object extra = Array.newInstance(unitType, 1);
		Array.set(extra, 0, license.loadClass("com.quaterio.license.licenseableunit.LicensableUnit").getConstructor(String.class, String.class)
				.newInstance("com.quaterio.extra", "2.0"));
		call(provider, "addAdditionalLicensableUnits", extra);
		// The added unit now appears beside the contributor's unit, sorted by the string form.
		assertEquals("[com.quaterio.extra 2.0, com.quaterio.test.contributor 1.0.0]", names(call(provider, "getLicensableUnits", license)).toString());
	}

	/** The licences as the plug-in's own model objects, through its XML converter. */
	static Object inHost(GrantedLicenses licences) throws Exception {
		// The licences are written to XML with the test's copy of the converter and read back with
		// the plug-in's copy, so the returned object has the plug-in's classes.
		String xml = EmfXmlConverter.convertToXml(licences);
		return ((List<?>) call("com.in2soft.licensemanager.converter.EmfXmlConverter", "convertToEList", xml, false)).get(0);
	}

	@Test
	@Order(2)
	void bundleChecksOfTheLoggedInUser() throws Exception {
		Object manager = manager();
		Object local = call(manager, "getLocalLicenseService");
		// Outside a Subject and before any registration the check is refused with
		// InvalidLoginException.
		assertEquals("InvalidLoginException", thrown(local, "getAuthorisationLevel", contributor));
		// Ten days in milliseconds, 864,000,000, computed in long.
		Date expiry = new Date(System.currentTimeMillis() + 10 * 24 * 60 * 60 * 1000L);
		Object licences = inHost(TestLicences.granted("ada", true, TestLicences.license("com.quaterio.test.contributor", "1.0.0", 3, expiry, null, ""),
				TestLicences.license("com.quaterio.extra", "2.0", 2)));
		List<Object> heard = new ArrayList<Object>();
		Class<?> listenerType = license.loadClass("com.quaterio.license.LicenseChangeListener");
		// The listener proxy answers hashCode and equals by identity so the manager can keep it in
		// collections; any other call records its second argument, the level, and returns null.
		Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] {listenerType},
				(proxy, method, args) -> "hashCode".equals(method.getName()) ? (Object) System.identityHashCode(proxy)
						: "equals".equals(method.getName()) ? (Object) (proxy == args[0]) : heard.add(args[1]) ? null : null);
		Subject.doAs(new Subject(), (PrivilegedExceptionAction<Void>) () -> {
			call(local, "registerLicense", licences);
			assertEquals(3, call(local, "getAuthorisationLevel", contributor));
			assertEquals(true, call(local, "isBundleLicensed", contributor));
			assertEquals(3, call(call(local, "getValidity", contributor), "getCode"));
			// Of the two registered licences only one matches the contributor bundle's unit.
			assertEquals(1, ((Set<?>) call(local, "findLicenses", contributor)).size());
			assertEquals(expiry, call(local, "getExpirationDate", contributor));
			Object handler = license.loadClass("com.quaterio.license.utils.LicenseHandler").getField("INSTANCE").get(null);
			// The handler reports level 3 as "Professional".
			assertEquals("Professional", call(handler, "getAuthLevel", contributor));
			assertEquals(expiry, call(handler, "getExpirationDate", contributor));
			call(manager, "addLicenseChangeListener", contributor, listener);
			return null;
		});
		// The level heard comes from com.quaterio.extra, the unit test 1 added, so this test
		// depends on running after it.
		assertEquals(2, heard.get(0), "the level of the unit of the contributing bundle, the added com.quaterio.extra");
	}

	@Test
	@Order(3)
	void systemVerification() throws Exception {
		Object verification = call(manager(), "getService", "com.quaterio.license.verification.SystemVerificationService", null);
		// Both checks pass in this framework.
		assertEquals(true, call(verification, "verifyNoVM"));
		assertEquals(true, call(verification, "verifyBundleCerts"));
	}

	@Test
	@Order(4)
	void secureStorageKeepsOneLicence() throws Exception {
		Object store = license.loadClass("com.quaterio.license.storage.SecureLicenseStore").getConstructor().newInstance();
		// Only the one-argument form keeps its text; after the two-argument call the store still
		// holds just the first licence.
		call(store, "storeLicense", "licence text");
		call(store, "storeLicense", "ada", "ignored");
		assertEquals("[licence text]", java.util.Arrays.toString((String[]) call(store, "getInstalledLicenses")));
		assertEquals("UnsupportedOperationException", thrown(store, "getInstalledLicenses2"));
	}

	@Test
	@Order(5)
	void ntpTimeFromTheLocalServer() throws Exception {
		Object timeTracker = call(manager(), "getService", "com.quaterio.license.timing.TimeTrackerService", null);
		// Starts a local NTP server in a folder of its own for this test.
		Process chrony = TestLicences.startNtpServer(Files.createDirectories(dir.resolve("chrony")));
		try {
			Object ntp = null;
			// getNtpTime can return null while the server is not yet answering, so it is asked up
			// to ten times.
			for (int i = 0; i < 10 && ntp == null; i++) {
				ntp = call(timeTracker, "getNtpTime");
			}
			// The NTP time must be within five seconds of the local clock.
			assertEquals(System.currentTimeMillis(), (Long) ntp, 5000);
		} finally {
			// The server process is ended and waited for even when the assertion fails.
			chrony.destroy();
			chrony.waitFor();
		}
	}

	@Test
	@Order(6)
	void licenceServerCallsReachTheStandInAndAreRefused() throws Exception {
		// The server is started on a free port, and the manager is pointed at that port through
		// setProperties.
		int port = TestLicences.freePort();
		List<Endpoint> server = LicenseServerStandIn.start(port);
		try {
			Properties properties = new Properties();
			properties.put(LicenseManager.SERVER_URL, "http://127.0.0.1:" + port + "/");
			call(manager(), "setProperties", properties);
			// Asking for a password reset for this user answers with UnknownUserException.
			assertEquals("UnknownUserException", thrown(call(manager(), "getRemoteLicenseService"), "triggerForgotPassword", "ada"));
			Object floating = call(manager(), "getFloatingLicenseService");
			Subject.doAs(new Subject(), (PrivilegedExceptionAction<Void>) () -> {
				// Registers licences of the user that carry no licence at all; the floating
				// request that follows is refused with the cause NO_FLOATING_PROFILES_DEFINED,
				// read through the exception's getExceptionCause.
				call(call(manager(), "getLocalLicenseService"), "registerLicense", inHost(TestLicences.granted("ada", true)));
				Exception refused = assertThrows(Exception.class, () -> call(floating, "getFloatingLicenseForProfile", "Pro"));
				assertEquals("NO_FLOATING_PROFILES_DEFINED", call(refused, "getExceptionCause").toString());
				return null;
			});
		} finally {
			// Every endpoint is stopped even when an assertion fails.
			server.forEach(Endpoint::stop);
		}
	}
}
