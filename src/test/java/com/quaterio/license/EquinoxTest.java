package com.quaterio.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;

import org.eclipse.osgi.internal.framework.EquinoxConfiguration;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The plug-in in a real Equinox with the Eclipse bundles it needs and a contributing test bundle.
 * The test reaches the plug-in's classes through its bundle, since the framework runs its own copy.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EquinoxTest {

	private static Framework framework;
	private static Bundle license;
	private static Bundle contributor;
	private static Path dir;

	@BeforeAll
	static void launch() throws Exception {
		dir = Files.createTempDirectory("equinox");
		WinRegistry.writeStringValue(WinRegistry.HKEY_CURRENT_USER, "Software\\In2Soft", "Date", "0");
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, dir.resolve("storage").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("osgi.compatibility.bootdelegation", "true");
		config.put("eclipse.p2.data.area", dir.resolve("p2data").toUri().toString());
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if ((entry.contains("/org/eclipse/") && !entry.contains("/org.eclipse.osgi/")) || entry.contains("/org/tukaani/") || entry.contains("/jakarta/")) {
				framework.getBundleContext().installBundle("reference:file:" + entry);
			}
		}
		license = framework.getBundleContext().installBundle("reference:file:" + new File("target/classes").getAbsolutePath());
		contributor = framework.getBundleContext().installBundle("reference:file:" + new File("target/test-classes/contributor").getAbsolutePath());
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
		}
	}

	@AfterAll
	static void shutDown() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	/** Calls a public method of an object, or of a class (given by name) of the plug-in's bundle. */
	static Object call(Object target, String method, Object... args) throws Exception {
		Class<?> type = target instanceof String ? license.loadClass((String) target) : target.getClass();
		for (Method candidate : type.getMethods()) {
			if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
				try {
					return candidate.invoke(target instanceof String ? null : target, args);
				} catch (IllegalArgumentException e) {
					continue;
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new IllegalStateException(e.getCause());
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	static Object manager() throws Exception {
		return license.loadClass("com.quaterio.license.LicenseManager").getField("INSTANCE").get(null);
	}

	static Object field(Object target, String name) throws Exception {
		return target.getClass().getField(name).get(target);
	}

	@Test
	void activatorRegistersTheServicesAndTheManagerFindsThem() throws Exception {
		assertEquals(Bundle.ACTIVE, license.getState());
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
		assertTrue((Boolean) call(manager, "registerService", "java.lang.Runnable", (Runnable) () -> { }, null));
		license.stop();
		assertNull(license.getRegisteredServices());
		assertNull(call("com.quaterio.license.Activator", "getContext"));
		license.start();
	}

	@Test
	void propertiesFromTheExtensionPoint() throws Exception {
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.toString());
		try {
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
			Object stored = license.loadClass("com.quaterio.license.LicenseServerProperties").getField("INSTANCE").get(null);
			call(stored, "setServerUrl", "http://127.0.0.1:10/");
			call(stored, "setPublicKey", "stored key");
			properties = license.loadClass("com.quaterio.license.LicenseManagerProperties").getConstructor().newInstance();
			assertEquals("stored key", field(properties, "publicKey"));
			assertEquals("http://127.0.0.1:10/", field(properties, "serverUrl").toString());
			System.setProperty(LicenseManager.SERVER_URL, "http://127.0.0.1:11/");
			properties = license.loadClass("com.quaterio.license.LicenseManagerProperties").getConstructor().newInstance();
			assertEquals("http://127.0.0.1:11/", field(properties, "serverUrl").toString());
		} finally {
			System.clearProperty(LicenseManager.SERVER_URL);
			System.setProperty("user.dir", userDir);
		}
	}

	static Set<String> names(Object units) {
		Set<String> names = new TreeSet<String>();
		for (Object unit : (Set<?>) units) {
			names.add(unit.toString());
		}
		return names;
	}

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
		assertEquals("PlatformSetupException", thrown(provider, "getLicensableUnits"));
		Path instance = Files.createDirectories(dir.resolve("instance"));
		System.setProperty("osgi.instance.area", instance.toUri().toString());
		assertEquals("[com.quaterio.test.contributor 1.0.0]", names(call(provider, "getLicensableUnits")).toString());
		assertTrue(Files.isDirectory(instance.resolve("p2")));
		assertEquals("[com.quaterio.test.contributor 1.0.0]", names(call(provider, "getLicensableUnits", license)).toString());
		Class<?> unitType = license.loadClass("com.quaterio.license.licenseableunit.ILicensableUnit");
		Object extra = Array.newInstance(unitType, 1);
		Array.set(extra, 0, license.loadClass("com.quaterio.license.licenseableunit.LicensableUnit").getConstructor(String.class, String.class)
				.newInstance("com.quaterio.extra", "2.0"));
		call(provider, "addAdditionalLicensableUnits", extra);
		assertEquals("[com.quaterio.extra 2.0, com.quaterio.test.contributor 1.0.0]", names(call(provider, "getLicensableUnits", license)).toString());
	}

	@Test
	@Order(2)
	void bundleChecksOfTheLoggedInUser() throws Exception {
		Object manager = manager();
		Object local = call(manager, "getLocalLicenseService");
		assertEquals("InvalidLoginException", thrown(local, "getAuthorisationLevel", contributor));
		Date expiry = new Date(System.currentTimeMillis() + 10 * 24 * 60 * 60 * 1000L);
		String xml = com.in2soft.licensemanager.converter.EmfXmlConverter.convertToXml(
				TestLicences.granted("ada", true, TestLicences.license("com.quaterio.test.contributor", "1.0.0", 3, expiry, null, ""),
						TestLicences.license("com.quaterio.extra", "2.0", 2)));
		Object licences = ((List<?>) call("com.in2soft.licensemanager.converter.EmfXmlConverter", "convertToEList", xml, false)).get(0);
		List<Object> heard = new ArrayList<Object>();
		Class<?> listenerType = license.loadClass("com.quaterio.license.LicenseChangeListener");
		Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] {listenerType},
				(proxy, method, args) -> "hashCode".equals(method.getName()) ? (Object) System.identityHashCode(proxy)
						: "equals".equals(method.getName()) ? (Object) (proxy == args[0]) : heard.add(args[1]) ? null : null);
		Subject.doAs(new Subject(), (PrivilegedExceptionAction<Void>) () -> {
			call(local, "registerLicense", licences);
			assertEquals(3, call(local, "getAuthorisationLevel", contributor));
			assertEquals(true, call(local, "isBundleLicensed", contributor));
			assertEquals(3, call(call(local, "getValidity", contributor), "getCode"));
			assertEquals(1, ((Set<?>) call(local, "findLicenses", contributor)).size());
			assertEquals(expiry, call(local, "getExpirationDate", contributor));
			Object handler = license.loadClass("com.quaterio.license.utils.LicenseHandler").getField("INSTANCE").get(null);
			assertEquals("Professional", call(handler, "getAuthLevel", contributor));
			assertEquals(expiry, call(handler, "getExpirationDate", contributor));
			call(manager, "addLicenseChangeListener", contributor, listener);
			return null;
		});
		assertEquals(2, heard.get(0), "the level of the unit of the contributing bundle, the added com.quaterio.extra");
	}

	@Test
	@Order(3)
	void systemVerification() throws Exception {
		Object verification = call(manager(), "getService", "com.quaterio.license.verification.SystemVerificationService", null);
		assertEquals(true, call(verification, "verifyNoVM"));
		assertEquals(true, call(verification, "verifyBundleCerts"));
	}

	@Test
	@Order(4)
	void secureStorageKeepsOneLicence() throws Exception {
		// The launcher's application arguments name the storage's password file and keyring.
		EnvironmentInfo environment = framework.getBundleContext().getService(framework.getBundleContext().getServiceReference(EnvironmentInfo.class));
		((EquinoxConfiguration) environment).setAppArgs(new String[] {"-eclipse.keyring", dir.resolve("secure_storage").toString(),
				"-eclipse.password", Files.writeString(dir.resolve("password"), "storage password").toString()});
		Object store = license.loadClass("com.quaterio.license.storage.SecureLicenseStore").getConstructor().newInstance();
		call(store, "storeLicense", "licence text");
		call(store, "storeLicense", "ada", "ignored");
		assertEquals("[licence text]", java.util.Arrays.toString((String[]) call(store, "getInstalledLicenses")));
		assertEquals("UnsupportedOperationException", thrown(store, "getInstalledLicenses2"));
	}
}
