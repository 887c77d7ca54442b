/*
 * Builds EMF licence model objects reflectively from type and feature names, and runs code under a
 * JAAS Subject that holds one user's grant. license() and granted() nest calls to make(), one per
 * model type, while the remaining helpers pick a free port, wait on a condition or start a local
 * NTP server.
 */
package com.quaterio.license;

import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.License;
import com.in2soft.licensemanager.v002.LicenseManagerFactory;
import com.in2soft.licensemanager.v002.LicenseManagerPackage;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.security.auth.Subject;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Builds licence objects for the tests (plain model objects, never a signed or encrypted licence),
 * and runs code as a logged-in subject.
 */
public final class TestLicences {

	/**
	 * Static helpers only; no instances.
	 */
	private TestLicences() {
	}

	/**
	 * featureValues alternates feature name and value, so make("Feature", "id", "x") sets id to x;
	 * an odd count fails on the missing value, and an unknown name leaves feature null so isMany()
	 * throws.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends EObject> T make(String type, Object... featureValues) {
		EObject object = LicenseManagerFactory.eINSTANCE.create((EClass) LicenseManagerPackage.eINSTANCE.getEClassifier(type));
		for (int i = 0; i < featureValues.length; i += 2) {
			EStructuralFeature feature = object.eClass().getEStructuralFeature((String) featureValues[i]);
			// A many-valued feature's list is filled from the value, which must then be a
			// Collection; others are set directly.
			if (feature.isMany()) {
				((EList<Object>) object.eGet(feature)).addAll((Collection<Object>) featureValues[i + 1]);
			} else {
				object.eSet(feature, featureValues[i + 1]);
			}
		}
		// Unchecked cast: if the caller's T doesn't match the created type, the ClassCastException
		// appears at the caller.
		return (T) object;
	}

	/**
	 * Builds License, FeatureAuthorization, Feature and AuthorizationLevel; the level also names
	 * the level and fills a one-byte logo, so level 5 gives name Level5 and logo {5}.
	 */
	public static License license(String featureId, String version, int level, Date expiration, Date expirationFloat, String hardwareId) {
		return make("License", "featureAuthorization",
				make("FeatureAuthorization", "feature", make("Feature", "id", featureId), "grantedVersion", version,
						"authorizationLevel", make("AuthorizationLevel", "id", level, "name", "Level" + level)),
				"expiration", expiration, "expirationFloat", expirationFloat, "hardwareid", hardwareId, "logo", new byte[] {(byte) level});
	}

	public static License license(String featureId, String version, int level) {
		// No expiry dates and an empty hardware id.
		return license(featureId, version, level, null, null, "");
	}

	/**
	 * The user gets fixed personal fields, the password secret and the given licences; the grant
	 * also carries one key pair with id signedJars and one authorization level, 3, named
	 * Professional.
	 */
	public static GrantedLicenses granted(String username, boolean enabled, License... licenses) {
		return make("GrantedLicenses",
				"user", make("User", "username", username, "enabled", enabled, "firstname", "Ada", "lastname", "Lovelace",
						"company", "Engines", "address", "London", "locale", "en_GB",
						"currentPassword", make("Password", "password", "secret"), "licenses", Arrays.asList(licenses)),
				"keys", Arrays.asList(make("KeyPair", "id", "signedJars", "publicKey", "com\\.quaterio\\..*")),
				"authorizationLevels", Arrays.asList(make("AuthorizationLevel", "id", 3, "name", "Professional")));
	}

	/** Waits up to five seconds for the condition. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 50 checks 100 ms apart; it returns quietly when time runs out, so callers assert
		// the condition afterwards.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	/** A port that no server listens on now. */
	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket closes on return, so another process
		// could take the port before it is used.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts chrony as an NTP server on 127.0.0.1, its files in the given folder. */
	public static Process startNtpServer(Path dir) throws IOException {
		Path config = Files.writeString(dir.resolve("chrony.conf"), "bindaddress 127.0.0.1\nallow 127.0.0.1\nlocal stratum 8\ncmdport 0\n"
				+ "pidfile " + dir.resolve("chronyd.pid") + "\ndriftfile " + dir.resolve("drift") + "\n");
		// -x keeps chronyd from adjusting the system clock and -d keeps it in the foreground;
		// inheritIO sends its output to the test's console.
		return new ProcessBuilder("/usr/sbin/chronyd", "-x", "-d", "-f", config.toString()).inheritIO().start();
	}

	/** Runs the action as a new subject holding the given licences (none when null). */
	public static <T> T as(GrantedLicenses licences, PrivilegedExceptionAction<T> action) throws Exception {
		Subject subject = new Subject();
		if (licences != null) {
			// The user becomes a principal and the whole grant a private credential, so code in
			// the action sees both through the current subject.
			subject.getPrincipals().add(licences.getUser());
			subject.getPrivateCredentials().add(licences);
		}
		try {
			return Subject.doAs(subject, action);
		} catch (java.security.PrivilegedActionException e) {
			// doAs wraps checked exceptions; rethrowing the wrapped one lets assertThrows see the
			// real type.
			throw e.getException();
		}
	}
}
