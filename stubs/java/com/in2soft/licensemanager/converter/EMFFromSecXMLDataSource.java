/*
 * STAND-IN for the maker's licence model library (com.in2soft.licensemanager.converter), which no
 * registry serves. Written from this project's callers only.
 *
 * The secure licence format it reads:
 *   encoded:   the data is Base64 text (line breaks and "-----" armour lines are skipped);
 *   signed:    the bytes are a 4-byte big-endian signature length, the SHA256withRSA signature of the
 *              rest, made with the private key that belongs to the configured public key, then the rest;
 *   encrypted: the rest is an AES key encrypted with RSA/ECB/PKCS1Padding for the private key set here
 *              (one RSA block), a 16-byte IV, then the AES/CBC/PKCS5Padding ciphertext;
 *   the plain rest is the XMI document of a GrantedLicenses (see EmfXmlConverter).
 */
package com.in2soft.licensemanager.converter;

import com.in2soft.licensemanager.v002.GrantedLicenses;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.emf.ecore.EObject;

public class EMFFromSecXMLDataSource {

	private final String data;
	private final boolean signed;
	private final boolean encrypted;
	private final boolean encoded;
	private PublicKey publicKey;
	private PrivateKey privateKey;

	public EMFFromSecXMLDataSource(String data, boolean signed, boolean encrypted, boolean encoded) {
		this.data = data;
		this.signed = signed;
		this.encrypted = encrypted;
		this.encoded = encoded;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public GrantedLicenses getGrantedLicensesConverted() throws IOException, SignatureException {
		if (data == null) {
			throw new IOException("No licence data");
		}
		byte[] bytes = encoded ? decodeBase64() : data.getBytes(StandardCharsets.UTF_8);
		if (signed) {
			bytes = verified(bytes);
		}
		if (encrypted) {
			bytes = decrypted(bytes);
		}
		List<EObject> contents = EmfXmlConverter.convertToEList(new String(bytes, StandardCharsets.UTF_8), false);
		if (contents.isEmpty() || !(contents.get(0) instanceof GrantedLicenses)) {
			throw new IOException("The licence data holds no granted licences");
		}
		return (GrantedLicenses) contents.get(0);
	}

	private byte[] decodeBase64() throws IOException {
		StringBuilder text = new StringBuilder();
		for (String line : data.split("\\R")) {
			if (!line.startsWith("-----")) {
				text.append(line.trim());
			}
		}
		try {
			return Base64.getDecoder().decode(text.toString());
		} catch (IllegalArgumentException e) {
			throw new IOException("Licence data is not Base64", e);
		}
	}

	private byte[] verified(byte[] bytes) throws IOException, SignatureException {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		int length = bytes.length >= 4 ? buffer.getInt() : -1;
		if (length < 0 || length > buffer.remaining()) {
			throw new IOException("Licence data too short for its signature");
		}
		byte[] signature = new byte[length];
		buffer.get(signature);
		byte[] rest = Arrays.copyOfRange(bytes, buffer.position(), bytes.length);
		try {
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(publicKey);
			verifier.update(rest);
			if (verifier.verify(signature)) {
				return rest;
			}
		} catch (GeneralSecurityException e) {
			throw new SignatureException("Licence signature cannot be checked", e);
		}
		throw new SignatureException("Licence signature does not verify");
	}

	private byte[] decrypted(byte[] bytes) throws IOException {
		int keyBlock = ((RSAKey) privateKey).getModulus().bitLength() / 8;
		if (bytes.length < keyBlock + 16) {
			throw new IOException("Licence data too short for its key");
		}
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, privateKey);
			SecretKeySpec key = new SecretKeySpec(rsa.doFinal(bytes, 0, keyBlock), "AES");
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, keyBlock, 16));
			return aes.doFinal(bytes, keyBlock + 16, bytes.length - keyBlock - 16);
		} catch (GeneralSecurityException e) {
			throw new IOException("Licence data cannot be decrypted", e);
		}
	}
}
