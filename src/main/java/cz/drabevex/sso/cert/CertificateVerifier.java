package cz.drabevex.sso.cert;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

public class CertificateVerifier {

	/**
	 * Verifies that an X509Certificates's signature is valid
	 * 
	 * @param cert the <code>X509Certificate</code> containing a certificate to
	 *             verify
	 * @param additionalCerts self-signed certificates are used as trust anchors,
	 *             the others as intermediate certificates
	 * @return the verified certification path
	 * @throws CertificateVerificationException if unable to verify the certificate
	 * @throws GeneralSecurityException
	 */
	public static PKIXCertPathBuilderResult verify(X509Certificate cert, Set<X509Certificate> additionalCerts)
			throws CertificateVerificationException, GeneralSecurityException {

		// Check cert expiration
		if (hasExpired(cert)) {
			// Expiry is checked before any path building so that an expired certificate gets this
			// specific message. A certificate that is not yet valid passes this check.
			throw new CertificateVerificationException("The certificate expired on: " + cert.getNotAfter());
		}


		Set<X509Certificate> trustedRootCerts = new HashSet<>();
		Set<X509Certificate> intermediateCerts = new HashSet<>();

		// Every self-signed certificate in the input becomes a trust anchor. An empty input leaves
		// no anchors, which ends in the "No root CA" exception.
		for (X509Certificate additionalCert : additionalCerts) {
			if (CertificateUtils.isSelfSigned(additionalCert)) {
				trustedRootCerts.add(additionalCert);
			} else {
				intermediateCerts.add(additionalCert);
			}
		}

		return verify(cert, trustedRootCerts, intermediateCerts);
	}

	/**
	 * Verifies certificates against a given trust anchor
	 * 
	 * @throws GeneralSecurityException
	 */
	public static PKIXCertPathBuilderResult verify(X509Certificate cert, X509Certificate trustAnchor)
			throws CertificateVerificationException, GeneralSecurityException {
		Set<X509Certificate> trustAnchors = new HashSet<>();
		trustAnchors.add(trustAnchor);

		// No intermediates are given, so the certificate must be issued directly by this anchor.
		return verify(cert, trustAnchors, null);
	}

	/**
	 * Checks whether given X.509 certificate is expired
	 */
	public static boolean hasExpired(X509Certificate cert) {
		// Only a certificate past its notAfter date counts as expired. A not-yet-valid certificate
		// returns false.
		try {
			cert.checkValidity();
			return false;
		} catch (CertificateExpiredException e) {
			return true;
		} catch (CertificateNotYetValidException e) {
			return false;
		}
	}

	/**
	 * Verifies certificates against a given trust anchor
	 * 
	 * @throws GeneralSecurityException
	 */
	private static PKIXCertPathBuilderResult verify(X509Certificate cert, Set<X509Certificate> allTrustedRootCerts,
			Set<X509Certificate> allIntermediateCerts) throws CertificateVerificationException, GeneralSecurityException {
		// Create the selector that specifies the starting certificate
		X509CertSelector selector = new X509CertSelector();
		// The selector pins the path's start to this exact certificate, even though the same
		// certificate is also placed in a store.
		selector.setCertificate(cert);

		// Create the trust anchors (set of root CA certificates)
		Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
		for (X509Certificate trustedRootCert : allTrustedRootCerts) {
			trustAnchors.add(new TrustAnchor(trustedRootCert, null));
		}

		// Configure the PKIX certificate builder algorithm parameters
		PKIXBuilderParameters pkixParams;
		try {
			pkixParams = new PKIXBuilderParameters(trustAnchors, selector);
		} catch (InvalidAlgorithmParameterException ex) {
			// PKIXBuilderParameters rejects an empty anchor set with this exception. That case is
			// reported as a missing root CA.
			throw new CertificateVerificationException("No root CA has been provided to verify certificate", ex);
		}
		// Disable CRL checks
		pkixParams.setRevocationEnabled(false);

		// Specify a list of intermediate certificates
		pkixParams.addCertStore(createCertStore(cert));
		// A null set adds no intermediate store, so the path can only run from the certificate
		// directly to an anchor.
		if (allIntermediateCerts != null) {
			pkixParams.addCertStore(createCertStore(allIntermediateCerts));
		}
		// Anchors are also put in a store. The builder takes trust from the anchor set either way.
		pkixParams.addCertStore(createCertStore(allTrustedRootCerts));

		// Build and verify the certification chain
		CertPathBuilder builder = CertPathBuilder.getInstance(CertPathBuilder.getDefaultType(), Constants.PROVIDER_BC_NAME);
		try {
			return (PKIXCertPathBuilderResult) builder.build(pkixParams);
		} catch (CertPathBuilderException e) {
			// Any failure to build a path is wrapped in the checked verification exception, for
			// example when no chain reaches an anchor or a signature does not verify.
			throw new CertificateVerificationException("Failed to build certificate chain!", e);
		}
	}

	private static CertStore createCertStore(X509Certificate certificate) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
		Set<X509Certificate> certificateSet = new HashSet<>();
		certificateSet.add(certificate);
		return createCertStore(certificateSet);
	}

	/**
	 * These stores are created through the "BC" provider, which must be registered or
	 * NoSuchProviderException is thrown.
	 */
	private static CertStore createCertStore(Set<X509Certificate> certificateSet) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
		return CertStore.getInstance("Collection",
			new CollectionCertStoreParameters(certificateSet), Constants.PROVIDER_BC_NAME);
	}

}
