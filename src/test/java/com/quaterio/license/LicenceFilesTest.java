/*
 * Exercises decryption, the home-folder licence store, local login, keys and session keys of the
 * LicenseManager singleton, using licence text signed with a throwaway RSA key. Before each test,
 * configure() gives the shared properties a fresh public key and the temporary folder as storage,
 * then signs the payload with another new key, so verifying against the configured key is expected
 * to fail. Stored licences are expected in a folder named from the hash of the key string. Tests
 * that set publicKey to null rely on the next configure() to put a key back.
 */
package com.quaterio.license;

import static com.quaterio.license.TestLicences.as;
import static com.quaterio.license.TestLicences.granted;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.in2soft.licensemanager.converter.EmfXmlConverter;
import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.quaterio.license.decryption.DecryptionService;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.exception.InvalidSessionKeyException;
import com.quaterio.license.exception.LicenseManagerConfigurationException;
import com.quaterio.license.keys.KeysService;
import com.quaterio.license.licenseservice.LocalLicenseServiceImpl;
import com.quaterio.license.sessionkey.SessionKeyServiceImpl;
import com.quaterio.license.storage.LicenseStorageService;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading licences and keeping them in the home folder. Every licence here is signed with a key
 * other than the configured one, so each one is refused.
 */
class LicenceFilesTest {

	/**
	 * XML of a granted-licences object for one enabled user, built once per class and used as the
	 * payload that signed() wraps.
	 */
	private static final String PAYLOAD = EmfXmlConverter.convertToXml(granted("ada@example.org", true));

	/**
	 * JUnit gives each test a new empty folder, and configure() makes it the storage folder, so
	 * files from one test never reach the next.
	 */
	@TempDir
	Path storage;

	/**
	 * These come from the LicenseManager singleton, so property changes made here are seen by its
	 * services and remain after the test; configure() rewrites the fields each test depends on.
	 */
	private final LicenseManagerProperties properties = LicenseManager.INSTANCE.getProperties();
	private final DecryptionService decryption = LicenseManager.INSTANCE.getService(DecryptionService.class);
	private final LicenseStorageService store = LicenseManager.INSTANCE.getService(LicenseStorageService.class);
	private final LocalLicenseServiceImpl local = (LocalLicenseServiceImpl) LicenseManager.INSTANCE.getLocalLicenseService();
	/**
	 * Licence text whose signature comes from a key pair other than the configured one; rebuilt
	 * before each test.
	 */
	private String signedWithOtherKey;

	@BeforeEach
	void configure() throws Exception {
		// The private half of this new key pair is discarded and only the public half is
		// configured, so no licence made in this class can verify.
		properties.publicKey = Base64.getEncoder().encodeToString(newKeyPair().getPublic().getEncoded());
		// Both key fields get the same value, so folders named from either key's hash coincide
		// unless a test changes one of them.
		properties.pubKey = properties.publicKey;
		properties.licenseStorageFolder = storage.toString();
		signedWithOtherKey = signed(PAYLOAD.getBytes(StandardCharsets.UTF_8), null);
	}

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit RSA key makes a 128-byte signature, the same size the tampered case passes as
		// its fake signature.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** Signs with a new key, or puts the given bytes in the signature's place. */
	private static String signed(byte[] payload, byte[] fakeSignature) throws Exception {
		// A given fake signature replaces the real one but keeps the same layout, so the text
		// still has the expected shape and only the signature differs.
		byte[] signature = fakeSignature;
		if (signature == null) {
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(newKeyPair().getPrivate());
			signer.update(payload);
			signature = signer.sign();
		}
		// Layout: a four-byte big-endian signature length, the signature, then the payload; with a
		// 128-byte signature and a 1000-byte payload the buffer holds 4 + 128 + 1000 = 1132 bytes.
		ByteBuffer data = ByteBuffer.allocate(4 + signature.length + payload.length).putInt(signature.length).put(signature).put(payload);
		// The MIME encoder splits the Base64 output into 76-character lines separated by CRLF.
		return Base64.getMimeEncoder().encodeToString(data.array());
	}

	@Test
	void loadLicensesFromFileRefusesLicenceOfAnotherKey() throws Exception {
		// writeString returns the path it wrote, turned into the File that loadLicensesFromFile
		// takes.
		File file = Files.writeString(storage.resolve("licence.bin"), signedWithOtherKey).toFile();
		assertThrows(SignatureException.class, () -> decryption.loadLicensesFromFile(file));
	}

	@Test
	void decryptionRefusesTamperedUnreadableAndUnconfigured() throws Exception {
		// Text whose signature bytes are replaced is expected to fail the signature check rather
		// than parsing.
		assertThrows(SignatureException.class, () -> decryption.decryptLicensesFromSecureXML(signed(PAYLOAD.getBytes(StandardCharsets.UTF_8), new byte[128])));
		// Text that is not Base64, and Base64 whose bytes are not a licence, are both expected to
		// fail as IOException rather than SignatureException.
		assertThrows(IOException.class, () -> decryption.decryptLicensesFromSecureXML("not a licence"));
		assertThrows(IOException.class, () -> decryption.decryptLicensesFromSecureXML(Base64.getEncoder().encodeToString(new byte[] {0, 0, 1, 0, 7})));
		// The second variant is expected to report the same refusal as null instead of throwing.
		assertNull(decryption.decryptLicensesFromSecureXML2(signedWithOtherKey));
		// With no key configured the call is expected to fail as a configuration error;
		// configure() restores a key for the next test.
		properties.publicKey = null;
		assertThrows(LicenseManagerConfigurationException.class, () -> decryption.decryptLicensesFromSecureXML(signedWithOtherKey));
	}

	@Test
	void homeStoreKeepsLicencesPerUserInTheFolderOfTheKey() throws Exception {
		// The two-argument form is expected to store the text as given, without verifying it, in
		// one file per user.
		store.storeLicense("ada@example.org", "licence of ada");
		store.storeLicense("bob@example.org", "licence of bob");
		// The folder name is the decimal String.hashCode of the key, so a negative hash gives a
		// name starting with a minus sign.
		Path folder = storage.resolve(String.valueOf(properties.publicKey.hashCode()));
		assertEquals("licence of ada", Files.readString(folder.resolve("license_ada@example.org.xml.bin")));
		// Without a user both stored texts come back; with a user only that user's text, and null
		// for a user with no file.
		assertEquals(2, store.getInstalledLicenses().length);
		assertEquals("licence of bob", store.getInstalledLicenses("bob@example.org"));
		assertNull(store.getInstalledLicenses("eve@example.org"));
	}

	@Test
	void homeStoreFallsBackToSingleLicenceFileAndReadsSecondKeyFolder() throws Exception {
		// Moving pubKey away from publicKey splits the two folders, so each read can be checked
		// against its own key.
		properties.pubKey = "second key";
		Path folder = Files.createDirectories(storage.resolve(String.valueOf(properties.publicKey.hashCode())));
		// Only the single-file name is written here, with no per-user files, and the no-argument
		// read is expected to return it.
		Files.writeString(folder.resolve("license.xml.bin"), "single licence");
		assertArrayEquals(new String[] {"single licence"}, store.getInstalledLicenses());
		Path folder2 = Files.createDirectories(storage.resolve(String.valueOf("second key".hashCode())));
		Files.writeString(folder2.resolve("license_ada@example.org.xml.bin"), "licence of ada");
		// getInstalledLicenses2 is expected to read the folder named from pubKey, not from
		// publicKey.
		assertArrayEquals(new String[] {"licence of ada"}, store.getInstalledLicenses2());
	}

	@Test
	void homeStoreRefusesLicencesThatDoNotVerify() throws Exception {
		// The one-argument forms are expected to check before storing: text signed with the other
		// key fails its signature, and a file of plain text fails to parse.
		assertThrows(SignatureException.class, () -> store.storeLicense(signedWithOtherKey));
		File unreadable = Files.writeString(storage.resolve("unreadable.bin"), "garbage").toFile();
		assertThrows(IOException.class, () -> store.storeLicense(unreadable));
		// This file sits in the storage root, outside the key's folder; the no-argument read is
		// expected to return nothing and leave the file in place.
		Path old = Files.writeString(storage.resolve("license_ada@example.org.xml.bin"), signedWithOtherKey);
		assertEquals(0, store.getInstalledLicenses().length);
		assertTrue(Files.exists(old), "a refused licence stays where it was");
	}

	@Test
	void localLoginIsRefusedForLicencesThatDoNotVerify() throws Exception {
		// Here pubKey still equals publicKey, so this is the folder of both keys.
		Path folder = Files.createDirectories(storage.resolve(String.valueOf(properties.pubKey.hashCode())));
		Files.writeString(folder.resolve("license_ada@example.org.xml.bin"), signedWithOtherKey);
		// A licence that fails verification is expected to give no login, no installed licences
		// and no user names, even though the user's file is present.
		assertNull(local.authenticate("ada@example.org", "secret"));
		assertEquals(0, local.getAllInstalledLicenses().length);
		assertEquals(0, local.getAllLocalUserNames().length);
		assertNull(local.getGrantedLicensesFromXMLString(signedWithOtherKey));
	}

	@Test
	void keysOfTheLoggedInUser() throws Exception {
		KeysService keys = LicenseManager.INSTANCE.getService(KeysService.class);
		// Called outside any subject, so no user is logged in.
		assertThrows(InvalidLoginException.class, keys::getKeys);
		GrantedLicenses licences = granted("ada@example.org", true);
		// Inside a subject holding the grant from granted(), its one key pair is expected first,
		// and the map over all licences groups it under its id.
		assertEquals("signedJars", as(licences, keys::getKeys).get(0).getId());
		assertEquals(1, as(licences, keys::getKeysFromAllLicenses).get("signedJars").size());
	}

	@Test
	void sessionKeyIsRefused() {
		SessionKeyServiceImpl sessionKeys = new SessionKeyServiceImpl();
		EList<FeatureAuthorization> extra = new BasicEList<FeatureAuthorization>();
		// One extra feature authorization, taken from a licence built by TestLicences at level 5.
		extra.add(TestLicences.license("com.quaterio.extra", "1.0", 5).getFeatureAuthorization());
		// This session key text is expected to be refused under the configured key.
		assertThrows(InvalidSessionKeyException.class, () -> sessionKeys.setSessionKey("application", extra, "0123456789abcdef"));
		// After a refused key the extra authorizations are expected to be null, while
		// resetSessionKey leaves an empty collection.
		assertNull(local.getExtraFeatureAuthorizations());
		sessionKeys.resetSessionKey();
		assertEquals(0, local.getExtraFeatureAuthorizations().size());
		// The same call without a configured key is expected to fail as a configuration error
		// instead.
		properties.publicKey = null;
		assertThrows(LicenseManagerConfigurationException.class, () -> sessionKeys.setSessionKey("application", extra, "0123456789abcdef"));
	}
}
