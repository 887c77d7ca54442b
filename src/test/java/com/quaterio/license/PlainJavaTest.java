/*
 * Checks, in a plain JVM, which implementation the LicenseManager singleton returns for each
 * service type, and how LicenseManagerProperties is built from given properties, system properties
 * and a saved properties file. The tests share LicenseManager.INSTANCE and change its properties,
 * JVM system properties and the default HTTPS hostname verifier. The system properties and
 * user.dir that the tests set are put back in finally blocks.
 */
package com.quaterio.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaterio.license.decryption.DecryptionServiceImpl;
import com.quaterio.license.floatinglicense.FloatingLicenseService;
import com.quaterio.license.hardwareid.HardwareIdService;
import com.quaterio.license.hardwareid.HardwareIdServiceImpl;
import com.quaterio.license.keys.KeysServiceImpl;
import com.quaterio.license.keys.KeysService;
import com.quaterio.license.licenseableunit.LicensableUnitProvider;
import com.quaterio.license.licenseableunit.StaticLicenseProvider;
import com.quaterio.license.licenseservice.LicenseService;
import com.quaterio.license.licenseservice.LocalLicenseServiceImpl;
import com.quaterio.license.licenseservice.RemoteLicenseServiceImpl;
import com.quaterio.license.storage.HomeLicenseStore;
import com.quaterio.license.storage.LicenseStorageService;
import com.quaterio.license.timing.TimeTrackerService;
import com.quaterio.license.timing.TimeTrackerServiceImpl;
import com.quaterio.license.versioning.VersioningService;
import com.quaterio.license.versioning.VersioningServiceImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The manager in a plain JVM: its own services and its configuration.
 */
class PlainJavaTest {

	/**
	 * The same singleton other test classes use, so properties set here stay for later tests in
	 * the same JVM.
	 */
	private final LicenseManager manager = LicenseManager.INSTANCE;

	@Test
	void managerBuildsEveryService() {
		// The two LicenseService implementations are told apart by their ID; the shortcut getters
		// below are expected to return these same instances.
		assertTrue(manager.getService(LicenseService.class, LocalLicenseServiceImpl.ID) instanceof LocalLicenseServiceImpl);
		assertTrue(manager.getService(LicenseService.class, RemoteLicenseServiceImpl.ID) instanceof RemoteLicenseServiceImpl);
		assertTrue(manager.getService(LicenseStorageService.class) instanceof HomeLicenseStore);
		assertTrue(manager.getService(FloatingLicenseService.class) instanceof FloatingLicenseService);
		assertTrue(manager.getService(com.quaterio.license.decryption.DecryptionService.class) instanceof DecryptionServiceImpl);
		assertTrue(manager.getService(HardwareIdService.class) instanceof HardwareIdServiceImpl);
		assertTrue(manager.getService(TimeTrackerService.class) instanceof TimeTrackerServiceImpl);
		assertTrue(manager.getService(KeysService.class) instanceof KeysServiceImpl);
		assertTrue(manager.getService(LicensableUnitProvider.class) instanceof StaticLicenseProvider);
		assertTrue(manager.getService(VersioningService.class) instanceof VersioningServiceImpl);
		assertSame(manager.getService(LicenseService.class, LocalLicenseServiceImpl.ID), manager.getLocalLicenseService());
		assertSame(manager.getService(LicenseService.class, RemoteLicenseServiceImpl.ID), manager.getRemoteLicenseService());
		assertSame(manager.getService(FloatingLicenseService.class), manager.getFloatingLicenseService());
		// Without an ID no LicenseService is chosen, so the lookup is expected to give null.
		assertNull(manager.getService(LicenseService.class));
	}

	@Test
	void propertiesFromPropertiesAndSystemProperties() {
		Properties given = new Properties();
		given.put(LicenseManagerProperties.PUBLIC_KEY, "key");
		given.put(LicenseManager.SERVER_URL, "http://127.0.0.1:1/");
		given.put(LicenseManagerProperties.SHOW_LICENSE_UPDATE_BUTTON, "false");
		// Boolean values are expected to be read regardless of case, so FALSE counts as false.
		given.put(LicenseManagerProperties.SHOW_PASSWORD_FIELD, "FALSE");
		given.put("other", "value");
		manager.setProperties(given);
		LicenseManagerProperties properties = manager.getProperties();
		assertEquals("key", properties.getProperty(LicenseManagerProperties.PUBLIC_KEY));
		assertEquals("http://127.0.0.1:1/", properties.getProperty(LicenseManager.SERVER_URL));
		assertFalse(properties.showLicenseUpdateButton);
		assertFalse(properties.showPasswordField);
		// Keys the properties class doesn't know are expected to be dropped.
		assertNull(properties.getProperty("other"));
		// pubKey is expected to stay unset here, while the copy built below is expected to fill
		// it.
		assertNull(properties.pubKey);

		given.put(LicenseManager.SERVER_URL, "no url");
		// A server URL that doesn't parse is expected to leave serverUrl null rather than throw.
		assertNull(new LicenseManagerProperties(given).serverUrl);
		System.setProperty(LicenseManager.SERVER_URL, "http://127.0.0.1:2/");
		System.setProperty(LicenseManagerProperties.SHOW_LICENSE_UPDATE_BUTTON, "true");
		try {
			// The copy constructor is expected to let system properties win: URL and button flag
			// come from the system, the key from the copied properties.
			LicenseManagerProperties copy = new LicenseManagerProperties(properties);
			assertEquals("http://127.0.0.1:2/", copy.serverUrl.toString());
			assertTrue(copy.showLicenseUpdateButton);
			assertEquals("key", copy.publicKey);
			assertTrue(copy.pubKey != null);
			manager.setProperties(copy);
			assertSame(copy, manager.getProperties());
		} finally {
			System.clearProperty(LicenseManager.SERVER_URL);
			System.clearProperty(LicenseManagerProperties.SHOW_LICENSE_UPDATE_BUTTON);
		}
		// setProperties is expected to set skipAutoUpdate as a side effect.
		assertEquals("true", System.getProperty("skipAutoUpdate"));
	}

	@Test
	void trustInvalidCertificatesInstallsTrustingDefaults() {
		LicenseManagerProperties properties = new LicenseManagerProperties(new Properties());
		properties.trustInvalidCertificates = true;
		manager.setProperties(properties);
		// The default hostname verifier is JVM-wide, so this one stays in force for every later
		// HTTPS connection in this run.
		assertTrue(HttpsURLConnection.getDefaultHostnameVerifier().verify("any.host", null));
	}

	@Test
	void licenseServerPropertiesAreSavedInTheWorkingDirectory(@TempDir Path dir) throws Exception {
		String userDir = System.getProperty("user.dir");
		// licenseserver.properties is expected in user.dir, so user.dir points at the temporary
		// folder and is restored in finally.
		System.setProperty("user.dir", dir.toString());
		try {
			LicenseServerProperties.INSTANCE.setServerUrl("http://127.0.0.1:3/");
			LicenseServerProperties.INSTANCE.setPublicKey("stored key");
			String saved = Files.readString(dir.resolve("licenseserver.properties"));
			// java.util.Properties escapes each colon as \: when storing, hence the escaped URL.
			assertTrue(saved.contains("serverUrl=http\\://127.0.0.1\\:3/") && saved.contains("publicKey=stored key"), saved);
			// Saving is expected to update the manager's properties as well.
			assertEquals("http://127.0.0.1:3/", manager.getProperties().serverUrl.toString());
			assertEquals("stored key", manager.getProperties().publicKey);
			// Text that isn't a URL is expected to be kept as the stored string while the manager
			// keeps its last valid URL.
			LicenseServerProperties.INSTANCE.setServerUrl("not a url");
			assertEquals("http://127.0.0.1:3/", manager.getProperties().serverUrl.toString());
			assertEquals("not a url", LicenseServerProperties.INSTANCE.getServerUrl());
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}
}
