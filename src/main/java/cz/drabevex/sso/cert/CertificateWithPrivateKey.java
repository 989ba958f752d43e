/*
 * Bundles an X.509 certificate with its private key and certificate chain, and can turn the
 * certificate's public key and the private key into a KeyPair.
 */
package cz.drabevex.sso.cert;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class CertificateWithPrivateKey {
	private final X509Certificate certificate;
	private final PrivateKey privateKey;
	private final X509Certificate[] chain;

	public CertificateWithPrivateKey(X509Certificate certificate,
			PrivateKey privateKey, Certificate[] chain) {
		this.certificate = certificate;
		this.privateKey = privateKey;
		// Copies the chain into a new X509Certificate array, so a null chain throws
		// NullPointerException and any element that is not an X509Certificate throws
		// ArrayStoreException.
		this.chain = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public X509Certificate[] getChain() {
		// Returns the stored array itself, so changes a caller makes to it also change this
		// object's chain.
		return chain;
	}

	public KeyPair toKeyPair() {
		return new KeyPair(certificate.getPublicKey(), privateKey);
	}

}
