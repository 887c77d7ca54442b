package com.quaterio.license.verification;

import com.in2soft.licensemanager.v002.KeyPair;
import com.quaterio.license.Activator;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.keys.KeysService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;

import org.eclipse.osgi.internal.signedcontent.Base64;
import org.eclipse.osgi.signedcontent.InvalidContentException;
import org.eclipse.osgi.signedcontent.SignedContent;
import org.eclipse.osgi.signedcontent.SignedContentEntry;
import org.eclipse.osgi.signedcontent.SignedContentFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * This class tries to get the best possible assurance
 * of no code modification inside a rcp app that is licensed by the {@link LicenseManager}.
 * The verify method can be called at each later place in the code.
 *
 */
public class SystemVerificationServiceImpl implements SystemVerificationService {

	private static final Logger LOGGER = Logger.getLogger(SystemVerificationServiceImpl.class.getName());

	@Override
	public void start() {
		// nothing to do
	}

	@Override
	public void stop() {
		// nothing to do
	}


	@Override
	public boolean verifyNoVM() {
		// currently we are not able to detect VMs
		return true;
	}

	@Override
	public boolean verifyBundleCerts() {
		LOGGER.fine("Verifying installed bundles");
		final PublicKey referenceKey = getReferencePublicKey();
		if (referenceKey != null){
			final BundleContext context = Activator.getContext();
			if (context != null){
				LOGGER.finest("Verifying "+context.getBundles().length+" bundles");
				for (final Bundle bundle:context.getBundles()){
					LOGGER.finest("Verifying bundle '"+bundle.getSymbolicName()+"'");
					final Map<X509Certificate, List<X509Certificate>> certs = bundle.getSignerCertificates(Bundle.SIGNERS_ALL);
					if (isRelevant(bundle)){
						if (certs.isEmpty()){
							LOGGER.warning("Bundle '"+bundle.getSymbolicName()+"' has no certificate attached.");
							return false;
						}else{
							final byte[] cert = getRelevantCertificate(referenceKey, certs);
							if (cert != null){
								LOGGER.fine("Found KPIT certificate on bundle "+bundle.getSymbolicName());
							}else{
								LOGGER.warning("Bundle '"+bundle.getSymbolicName()+"' has no KPIT certificate attached.");
								return false;
							}
						}
					}

					final SignedContent signedContent = calculateCertificate(bundle);
					if (signedContent == null){
						LOGGER.log(Level.WARNING, "Bundle '"+bundle.getSymbolicName()+"' does not have a valid certificate.");
						return false;
					}
					for (final SignedContentEntry signedContentEntry:signedContent.getSignedEntries()){
						try{
							signedContentEntry.verify();
						} catch (final InvalidContentException e) {
							LOGGER.log(Level.WARNING, "Bundle '"+bundle.getSymbolicName()+"' does not have a valid certificate.", e);
							return false;
						}catch (final OutOfMemoryError e){
							LOGGER.log(Level.WARNING, "Bundle '"+bundle.getSymbolicName()+"' does not have a valid certificate.", e);
							return false;
						}catch (final IOException e){
							LOGGER.log(Level.WARNING, "Bundle '"+bundle.getSymbolicName()+"' does not have a valid certificate.", e);
							return false;
						}
					}
				}
				return true;
			}else{
				LOGGER.warning("Bundle not started up correctly");
				return false;
			}
		}else{
			LOGGER.warning("No reference key found.");
			return true;
		}
	}

	/**
	 * Checks if the given {@link Bundle} is relevant for this process (e.g. we only need to check relevant bundles)
	 * This regular expression is resolved by the {@link KeysService}.
	 * @param bundle
	 * @return true if the bundle must be verified
	 */
	protected boolean isRelevant(final Bundle bundle) {
		final KeyPair keyPair = getKeyPair("signedJars");
		final String publicKey = keyPair.getPublicKey();
		return bundle.getSymbolicName().matches(publicKey);
	}

	/**
	 * Calculates the {@link SignedContent} for this {@link Bundle}
	 * @param bundle
	 * @return the signed content or null
	 */
	protected SignedContent calculateCertificate(final Bundle bundle){

		final BundleContext context = Activator.getContext();
		final ServiceReference<SignedContentFactory> serviceReference = context.getServiceReference(SignedContentFactory.class);
		if (serviceReference != null){
			final SignedContentFactory verifierFactory = context.getService(serviceReference);
			try {
				return verifierFactory.getSignedContent(bundle);
			} catch (final GeneralSecurityException e) {
				LOGGER.log(Level.WARNING, "Exception while verifying signature for " + bundle.getSymbolicName(), e);
				return null;
			} catch (final ZipException e) {
				LOGGER.log(Level.WARNING, "Exception while verifying signature for " + bundle.getSymbolicName(), e);
				return null;
			} catch (final IOException e) {
				LOGGER.log(Level.WARNING, "Exception while verifying signature for " + bundle.getSymbolicName(), e);
				return null;
			}
		}else{
			LOGGER.warning("No SignedContentFactory. Cannot calculate signatures.");
			return null;
		}
	}

	/**
	 * Looks for the KPIT reference certificate inside a set of so called
	 * X509 certificates for the current bundle.
	 * @param publicKey
	 * @param deployedCertificates
	 * @return the encoded certificate matching the public key or null
	 */
	protected byte[] getRelevantCertificate(final PublicKey publicKey, final Map<X509Certificate, List<X509Certificate>> deployedCertificates){
		if (publicKey != null){
			for (final X509Certificate deployedCert:deployedCertificates.keySet()){
				LOGGER.finest("Checking certificate: "+deployedCert.getSerialNumber());
				try {
					final byte[] encoded = deployedCert.getEncoded();
					final PublicKey deployedPublicKey = deployedCert.getPublicKey();
					if (publicKey.equals(deployedPublicKey)){
						LOGGER.finer("Found relevant certificate: "+deployedCert.getSerialNumber());
						return encoded;
					}
				} catch (final CertificateEncodingException e) {
					LOGGER.log(Level.WARNING, "Exception while retrieving relevant certificate", e);
				}
			}
		}

		return null;
	}

	/**
	 * This method can evaluate the reference public key
	 * @return the public key or null (not recommended :)
	 */
	private PublicKey getReferencePublicKey() {
		final KeyPair keyPair = getKeyPair("KPIT");
		if (keyPair != null){
			return generatePublicKey(keyPair.getPublicKey());
		}else{
			return null;
		}
	}

	/**
	 * This method can evaluate any keypair registered against the {@link KeysService}
	 * @param keyPairId
	 * @return the {@link KeyPair} or null (not recommended :)
	 */
	private KeyPair getKeyPair(final String keyPairId) {
		final KeysService keysService = LicenseManager.INSTANCE.getService(KeysService.class);
		if (keysService != null){
			try {
				final List<KeyPair> keys = keysService.getKeys();
				if (keys != null){
					for (final KeyPair keyPair:keys){
						if (keyPairId.equals(keyPair.getId())){
							return keyPair;
						}
					}
					return null;
				}else{
					return null;
				}
			} catch (final SignatureException e) {
				LOGGER.log(Level.WARNING, "Exception while retrieving KPIT signature key", e);
				return null;
			} catch (final IOException e) {
				LOGGER.log(Level.WARNING, "Exception while retrieving KPIT signature key", e);
				return null;
			} catch (final InvalidLoginException e) {
				LOGGER.log(Level.WARNING, "Exception while retrieving KPIT signature key", e);
				return null;
			}
		}else{
			return null;
		}
	}

	/**
	 * this converts the string key to a java.security.PublicKey
	 * @param keyString
	 * @return the public key or null
	 */
	private PublicKey generatePublicKey(String keyString) {

		if (keyString != null){
			try {
				keyString = keyString.replace(" ", "");
				final byte[] keyEncoded = Base64.decode(keyString.getBytes("UTF-8"));
				final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyEncoded);
				final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				final PublicKey publicKey = keyFactory.generatePublic(keySpec);
				return publicKey;
			} catch (final UnsupportedEncodingException e) {
				LOGGER.log(Level.WARNING, "Exception while generating public key for keyString: "+keyString, e);
				return null;
			} catch (final InvalidKeySpecException e) {
				LOGGER.log(Level.WARNING, "Exception while generating public key for keyString: "+keyString, e);
				return null;
			} catch (final NoSuchAlgorithmException e) {
				LOGGER.log(Level.WARNING, "Exception while generating public key for keyString: "+keyString, e);
				return null;
			} catch (final IOException e) {
				LOGGER.log(Level.WARNING, "Exception while generating public key for keyString: "+keyString, e);
				return null;
			}
		}else{
			return null;
		}
	}
}
