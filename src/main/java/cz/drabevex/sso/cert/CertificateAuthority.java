/*
 * Operations of a certificate authority: reading its certificate, creating its root, and issuing
 * self-signed certificates from a new or a given key pair. It also issues certificates and
 * attribute certificates from a CertificateInfo description. The root and the signed-certificate
 * methods take a caPassword.
 */
package cz.drabevex.sso.cert;

import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.InvalidParamException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Certificate authority issuing certificates signed by its root key.
 */
public interface CertificateAuthority {

    X509Certificate getCertificate() throws InvalidParamException;

    /**
     * Creates the root from a key algorithm, a subject and a validity in years.
     */
    X509Certificate createRootCertificate(KeyAlgorithm certAlg, String subject, int certValidityYears, char[] caPassword)
            throws OperatorCreationException, CertificateException, NoSuchProviderException, IOException,
            NoSuchAlgorithmException, AppException, InvalidAlgorithmParameterException;

    /**
     * keySize is in bits, keyUsage is a bit mask as CertificateInfo holds it (0 for none), and
     * caCert asks for a CA certificate. ACMEClient calls this with RSA, 10 years, 2048 bits, 0 and
     * false.
     */
    CertificateWithPrivateKey createSelfsignedCertificate(KeyAlgorithm certAlg, String subject, int certValidityYears,
            int keySize, int keyUsage, boolean caCert) throws NoSuchAlgorithmException, CertIOException,
            OperatorCreationException, IOException, CertificateException, NoSuchProviderException,
            InvalidAlgorithmParameterException;

    /**
     * Uses the supplied key pair instead of generating one, with the rest taken from the
     * description.
     */
    CertificateWithPrivateKey createSelfsignedCertificate(CertificateInfo certInfo, KeyPair keyPair)
            throws CertIOException, NoSuchAlgorithmException, OperatorCreationException, IOException,
            CertificateException, NoSuchProviderException;

    X509Certificate createCertificate(CertificateInfo certInfo, char[] caPassword) throws OperatorCreationException,
            IOException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException,
            UnrecoverableKeyException, InvalidParamException;

    /**
     * caCertOverride supplies an issuing certificate with its private key to use instead.
     */
    X509Certificate createCertificate(CertificateInfo certInfo, CertificateWithPrivateKey caCertOverride,
            char[] caPassword) throws OperatorCreationException, IOException, CertificateException,
            NoSuchProviderException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidParamException;

    /**
     * Issues an attribute certificate from the description.
     */
    X509Certificate createAttributeCertificate(CertificateInfo certInfo, char[] caPassword)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, OperatorCreationException,
            CertificateException, NoSuchProviderException, IOException, InvalidParamException;
}
