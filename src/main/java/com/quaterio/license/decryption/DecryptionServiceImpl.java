/*
 * Turns a license document into a GrantedLicenses model by one of two paths.
 * decryptLicensesFromSecureXML hands the text to EMFFromSecXMLDataSource along with an RSA public
 * key from the LicenseManager properties, plus a hardware-derived private key when the encryption
 * property is set. decryptLicensesFromSecureXML2 first unwraps a Base64 RSA/AES payload itself and
 * then passes the plain text on. The private key is built lazily and kept in a field shared by
 * later calls.
 */
package com.quaterio.license.decryption;

import com.in2soft.licensemanager.converter.EMFFromSecXMLDataSource;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.LicenseManagerProperties;
import com.quaterio.license.exception.LicenseManagerConfigurationException;
import com.quaterio.license.hardwareid.HardwareIdService;
import com.quaterio.license.utils.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of the {@link DecryptionService}
 */
public class DecryptionServiceImpl implements DecryptionService {

	/**
	 * Shared by all instances; records key-setup failures of the first decryption path at SEVERE.
	 */
	protected final static Logger LOGGER = Logger.getLogger(DecryptionServiceImpl.class.getName());
	/**
	 * Built on first use by createPrivateKey and reused for each later encrypted decryption; it
	 * stays null while encryption is off, and also after a failed creation, in which case the next
	 * encrypted call tries again.
	 */
	private PrivateKey privateKey;

	/**
	 * Reads the whole file into one string and takes the same path as
	 * decryptLicensesFromSecureXML, so the configuration checks and failure results are identical.
	 */
	public GrantedLicenses loadLicensesFromFile(File licenseFile) throws IOException, SignatureException {

		return decryptLicensesFromSecureXML(FileHelper.readFileAsString(licenseFile));
	}

	@Override
	public GrantedLicenses decryptLicensesFromSecureXML(String licenseXMLString) throws IOException, SignatureException {
		// Properties are fetched from the LicenseManager singleton on every call; missing ones
		// raise the unchecked LicenseManagerConfigurationException before any decoding starts.
		LicenseManagerProperties properties = LicenseManager.INSTANCE.getProperties();

		// check the properties
		if (properties == null) {
			throw new LicenseManagerConfigurationException("No LicenseManager properties defined");
		}
		if (properties.publicKey == null) {
			throw new LicenseManagerConfigurationException("Parameter 'publicKey' not defined in LicenseManager properties");
		}
		
		// A null encryption property counts as false, so only an explicit TRUE turns on the
		// private key.
		final boolean encryption = Boolean.TRUE.equals(properties.encryption);

		// Only the two key-setup exceptions below are caught; anything else, such as the
		// IllegalArgumentException from malformed Base64, reaches the caller.
		try {
			// convert PEM-based public key (String) to the binary encoded data
			byte[] puKey = Base64.getDecoder().decode(properties.publicKey);

			// create public key

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			// The decoded bytes must form an X.509 SubjectPublicKeyInfo structure, otherwise
			// generatePublic throws InvalidKeySpecException and the method ends with null.
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(puKey);
			PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

			// The third flag carries the encryption setting, matching the condition under which a
			// private key is supplied below.
			EMFFromSecXMLDataSource source = new EMFFromSecXMLDataSource(licenseXMLString, true, encryption, true);
			source.setPublicKey(publicKey);
			if (encryption) {
				if (privateKey == null) {
					// Generating a 2048-bit RSA pair is costly, so the result is cached in the
					// field rather than rebuilt per call.
					privateKey = createPrivateKey();
				}
				source.setPrivateKey(privateKey);
			}
			return source.getGrantedLicensesConverted();
		} catch (NoSuchAlgorithmException e) {
			LOGGER.log(Level.SEVERE, "License decryption failed due to:", e);
		} catch (InvalidKeySpecException e) {
			LOGGER.log(Level.SEVERE, "License decryption failed due to:", e);
		}

		// Reached only after a NoSuchAlgorithmException or InvalidKeySpecException, so callers
		// must expect a null model.
		return null;
	}
	
	/**
	 * Decrypts an RSA/AES encrypted license (see decryptSecureData) and parses it.
	 * Returns null if decryption or parsing fails.
	 */
	public GrantedLicenses decryptLicensesFromSecureXML2(String licenseXMLString)
			throws IOException, SignatureException {
			LicenseManagerProperties properties = LicenseManager.INSTANCE
			.getProperties();

			// check the properties
			if (properties == null) {
			throw new LicenseManagerConfigurationException(
						"No LicenseManager properties defined");
			}
			// This path reads the pubKey property and hands it to decryptSecureData as the Base64
			// public key.
			if (properties.pubKey == null) {
				throw new LicenseManagerConfigurationException("Parameter 'secKey' not defined in LicenseManager properties");
			}
			try {
				// The plain text from decryptSecureData is parsed with all three flags false,
				// since decryption has already happened here.
				EMFFromSecXMLDataSource source = new EMFFromSecXMLDataSource(decryptSecureData(licenseXMLString,properties.pubKey), false, false, false);
				return source.getGrantedLicensesConverted();
			} catch (Exception e) {
				// Every exception inside the try, including IOException and SignatureException, is
				// swallowed, so failure shows only as a null return.
				return null;
			}
			
	}

	/**
	 * Decodes Base64 data laid out as: RSA-encrypted AES key (256 bytes),
	 * IV (16 bytes), AES/CBC ciphertext. Returns null on failure.
	 */
	protected String decryptSecureData(String data_encoded, String publicKey) {
		try {
		// Layout example: 400 decoded bytes split into a 256-byte RSA block, a 16-byte IV and 128
		// bytes of AES ciphertext; the 256-byte block matches a 2048-bit RSA modulus.
		byte[] data =Base64.getDecoder().decode(data_encoded);
		
        // Re-Create Public Key
        byte[] pubKey = Base64.getDecoder().decode(publicKey);
        X509EncodedKeySpec ks = new X509EncodedKeySpec(pubKey);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PublicKey pub = kf.generatePublic(ks);

        InputStream in =
        new ByteArrayInputStream(data);

        // Get encrypted AES key and create AES cipher
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The key block is opened with the public key, so the sender must have wrapped the AES key
        // with the matching private key.
        cipher.init(Cipher.DECRYPT_MODE, pub);
        byte[] b = new byte[256];
        // One read fills the array from the in-memory stream and leaves the position at the start
        // of the IV.
        in.read(b);
        byte[] keyb = cipher.doFinal(b);
        // The unwrapped bytes are the raw AES key; their length of 16, 24 or 32 picks AES-128,
        // -192 or -256.
        SecretKeySpec skey = new SecretKeySpec(keyb, "AES");

        // Get IV and create IV spec
        byte[] iv = new byte[16];
        in.read(iv);
        IvParameterSpec ivspec = new IvParameterSpec(iv);

        // Create AES cipher and collect the remaining ciphertext
        Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");
        ci.init(Cipher.DECRYPT_MODE, skey, ivspec);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int length;

        // Gathers everything after byte 272 so doFinal sees the whole ciphertext, whose length
        // must be a multiple of 16 for the PKCS5 padding check.
        while ((length = in.read(buffer)) != -1) {
        	encrypted.write(buffer, 0, length);
        }
        
        return new String(ci.doFinal(encrypted.toByteArray()), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			// Bad Base64, a wrong key or bad padding all end here: the trace is printed and null
			// is returned instead of an exception.
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Derives an RSA private key from the machine: the hardware id text seeds SHA1PRNG before any
	 * output is drawn, which with the standard SUN provider makes the random stream, and so the
	 * key pair, follow from that seed. Returns null if RSA, SHA1PRNG or UTF-8 is unavailable.
	 */
	protected PrivateKey createPrivateKey(){
		try {
			KeyPairGenerator keyGen;
			keyGen = KeyPairGenerator.getInstance("RSA");
			HardwareIdService hardwareIdService = LicenseManager.INSTANCE.getService(HardwareIdService.class);
			String hardwareId = String.valueOf(hardwareIdService.getHardwareId());
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.setSeed(hardwareId.getBytes("UTF-8"));
			keyGen.initialize(2048, random);
			KeyPair keyPair = keyGen.generateKeyPair();
			return keyPair.getPrivate();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
