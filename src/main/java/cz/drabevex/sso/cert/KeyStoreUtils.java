/*
 * Walks the aliases of a KeyStore and visits only key and trusted-certificate entries, handing
 * each entry's certificate to a callback. forEachCert runs an action on every visited certificate,
 * optionally on its chain too, while firstCert stops at the first alias a match accepts.
 * findTrustAnachors and getAlias are built on these two walkers, and isTrustAnchor judges a single
 * certificate on its own.
 */
package cz.drabevex.sso.cert;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KeyStoreUtils {
	private static final Logger log = LoggerFactory.getLogger(KeyStoreUtils.class);

	/**
	 * Predicate for firstCert, where the first true result ends the search.
	 */
	interface CertificateMatch {
		/**
		 * @return true if the certificate was matched
		 */
		boolean perform(String certAlias, Certificate cert);
	}

	interface CertificateAction {
		void perform(String certAlias, Certificate cert);
	}

	/**
	 * ENTRIES visits each entry's own certificate, while ENTRIES_AND_CHAINS also visits every
	 * certificate of the entry's chain.
	 */
	enum SEARCH_SCOPE {ENTRIES, ENTRIES_AND_CHAINS};

	private KeyStoreUtils() {
		// utility class
	}

	public static void forEachCert(KeyStore keystore, SEARCH_SCOPE scope, CertificateAction action) throws KeyStoreException {
		Enumeration<String> e = keystore.aliases();
		while (e.hasMoreElements()) {
			String certAlias = e.nextElement();
			if (keystore.isKeyEntry(certAlias) || keystore.isCertificateEntry(certAlias)) {
				// For a key entry KeyStore returns the first certificate of its chain.
				Certificate cert = keystore.getCertificate(certAlias);

				action.perform(certAlias, cert);
				if (scope == SEARCH_SCOPE.ENTRIES_AND_CHAINS) {
					// A key entry's chain normally starts with the entry's own certificate, so
					// with ENTRIES_AND_CHAINS that certificate is seen twice, once under its alias
					// and once under "alias (chain)".
					forEachChainCert(keystore, certAlias, action);
				}
			}
		}
	}

	public static void forEachChainCert(KeyStore keystore, String certAlias, CertificateAction action) throws KeyStoreException {
		Certificate[] chain = keystore.getCertificateChain(certAlias);
		// Trusted-certificate entries have no chain, so getCertificateChain returns null and
		// nothing more is visited.
		if (chain != null) {
			for (Certificate cc : chain) {
				action.perform(certAlias + " (chain)", cc);
			}
		}
	}

	public static String firstCert(KeyStore keystore, CertificateMatch match) throws KeyStoreException {
		Enumeration<String> e = keystore.aliases();

		while (e.hasMoreElements()) {
			String certAlias = e.nextElement();
			if (keystore.isKeyEntry(certAlias) || keystore.isCertificateEntry(certAlias)) {
				Certificate cert = keystore.getCertificate(certAlias);

				if (match.perform(certAlias, cert)) {
					return certAlias;
				}
			}
		}

		// Also reached for an empty keystore.
		return null;
	}

	public static void findTrustAnachors(TemporaryKeystore allCerts, final TemporaryKeystore trustAnchors) throws KeyStoreException {
		// Only entries' own certificates are scanned, so a self-signed root present only inside
		// some chain is not copied.
		forEachCert(allCerts.getKeystore(), SEARCH_SCOPE.ENTRIES, new CertificateAction() {
			@Override
			public void perform(String certAlias, Certificate cert) {
				try {
					if (cert instanceof X509Certificate) {
						if (CertificateUtils.isSelfSigned((X509Certificate)cert)) {
							// The certificate keeps its source alias, and any certificate whose
							// self-signature check throws is silently left out.
							trustAnchors.add(certAlias, cert);
						}
					}
				} catch (CertificateException | NoSuchAlgorithmException | NoSuchProviderException e) {
					// just skip it
				}
			}
		});
	}

	/**
	 * Finds the alias of the entry whose certificate equals the given one.
	 *
	 * @return the alias, or null if no entry matches
	 */
	public static String getAlias(KeyStore keystore, X509Certificate forCertificate) throws KeyStoreException {

		return firstCert(keystore, new CertificateMatch() {
			@Override
			public boolean perform(String certAlias, Certificate cert) {
				try {
					if (cert instanceof X509Certificate) {
						// Compares DER encodings byte by byte, and 0 means equal length and
						// identical bytes; with duplicate entries the first alias enumerated wins.
						if (Arrays.compareUnsigned(cert.getEncoded(), forCertificate.getEncoded()) == 0) {
							return true;
						}
					}
				} catch (CertificateException e) {
					// this should not happen
				}
				return false;
			}
		});
	}

	public static boolean isTrustAnchor(Certificate cert) {
		if (cert instanceof X509Certificate) {
			CertificateInfo certInfo = new CertificateInfo("cert", (X509Certificate) cert, false);
			// The answer rests only on what CertificateInfo reports as CA, so no self-signature
			// check happens here, and non-X.509 certificates give false.
			return certInfo.isCa();
		} else {
			return false;
		}
	}
}
