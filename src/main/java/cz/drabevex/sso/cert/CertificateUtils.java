/*
 * Collects static helpers for key pairs, certificates, PEM keys, PKCS#12 files and certification
 * requests. Key pairs are generated as RSA of a given size or as EC on one fixed curve. Wherever
 * these helpers sign, the algorithm follows the private key type: SHA256withECDSA for EC keys and
 * SHA256withRSA for all others. PEM input is read with the Bouncy Castle parser and converted to
 * JCA keys. PEM output is written as ASCII and flushed, but the caller's stream is left open. The
 * PKCS#12 helpers use one password for both the file and the key entry. Requests are written from
 * an existing certificate with its key and read back into a certificate description.
 */
package cz.drabevex.sso.cert;

import cz.drabevex.libs.config.Config;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Key, certificate, PKCS#12 and CSR helpers.
 */
public final class CertificateUtils {

    /**
     * Keystore type used by the PKCS#12 read and write helpers.
     */
    private static final String PKCS12 = "PKCS12";

    private CertificateUtils() {
    }

    public static KeyPair generateRSAKeyPair(int keySize) throws NoSuchAlgorithmException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // Uses a fresh SecureRandom on each call; keySize is in bits, for example 2048.
        gen.initialize(keySize, new SecureRandom());
        return gen.generateKeyPair();
    }

    public static KeyPair generateECKeyPair() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        // Always the named curve secp256r1, known as NIST P-256; no other curve is generated here.
        gen.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
        return gen.generateKeyPair();
    }

    /**
     * @return the name certificates signed by cert's key carry as their issuer, i.e. cert's
     *         subject.
     */
    public static String getIssuer(X509Certificate cert) {
        return JcaX500NameUtil.getSubject(cert).toString();
    }

    /**
     * A certificate is self-signed when its own public key verifies its signature.
     */
    public static boolean isSelfSigned(X509Certificate cert) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        try {
            // verify throws SignatureException for a bad signature and InvalidKeyException when
            // the key does not fit, and both mean not self-signed. Other exceptions propagate to
            // the caller.
            cert.verify(cert.getPublicKey());
            return true;
        } catch (SignatureException | InvalidKeyException e) {
            return false;
        }
    }

    /**
     * Checks that the private key makes signatures the public key verifies.
     */
    public static boolean isKeyPair(PublicKey publicKey, PrivateKey privateKey) {
        try {
            // 32 random bytes are signed with the private key and verified with the public key, so
            // a mismatched pair verifies as false.
            byte[] data = new byte[32];
            new SecureRandom().nextBytes(data);
            // Any security exception returns false instead of throwing, for example an EC public
            // key paired with an RSA private key failing at initVerify.
            Signature sig = Signature.getInstance(signatureAlgorithm(privateKey));
            sig.initSign(privateKey);
            sig.update(data);
            byte[] signature = sig.sign();
            sig.initVerify(publicKey);
            sig.update(data);
            return sig.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static String signatureAlgorithm(PrivateKey key) {
        // Keys that are not EC get the RSA algorithm.
        return key instanceof ECKey ? "SHA256withECDSA" : "SHA256withRSA";
    }

    /**
     * Reads a PEM or DER encoded certificate.
     */
    public static X509Certificate loadX509Certificate(InputStream is) throws CertificateException {
        // Only the first certificate in the stream is read, and the stream is not closed here.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
    }

    /**
     * Reads a PEM private key: PKCS#8 (plain or encrypted) or an OpenSSL key pair (plain or
     * encrypted). A wrong password fails with IOException.
     */
    public static PrivateKey loadPrivateKey(InputStream is, char[] password) throws IOException, InvalidKeyException {
        Object obj;
        // Closing the parser also closes the reader and the caller's stream. Only the first PEM
        // object is read. An empty stream gives null, which ends in the "No private key found!"
        // error below.
        try (PEMParser parser = new PEMParser(new InputStreamReader(is, StandardCharsets.US_ASCII))) {
            obj = parser.readObject();
        }
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        try {
            // Encrypted forms are decrypted in place into PrivateKeyInfo or PEMKeyPair; plain
            // forms pass straight to the checks below.
            if (obj instanceof PKCS8EncryptedPrivateKeyInfo) {
                obj = ((PKCS8EncryptedPrivateKeyInfo) obj).decryptPrivateKeyInfo(
                        new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password));
            } else if (obj instanceof PEMEncryptedKeyPair) {
                obj = ((PEMEncryptedKeyPair) obj).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password));
            }
        } catch (PKCSException e) {
            // A wrong password on encrypted PKCS#8 is reported as IOException, while a failure to
            // build the decryptor is reported as InvalidKeyException.
            throw new IOException("Failed to decrypt private key!", e);
        } catch (OperatorCreationException e) {
            throw new InvalidKeyException("Failed to decrypt private key!", e);
        }
        // Any other PEM object, such as a certificate or a public key, falls through to the error.
        if (obj instanceof PEMKeyPair) {
            return converter.getKeyPair((PEMKeyPair) obj).getPrivate();
        } else if (obj instanceof PrivateKeyInfo) {
            return converter.getPrivateKey((PrivateKeyInfo) obj);
        }
        throw new IOException("No private key found!");
    }

    /**
     * Writes the private key as PEM PKCS#8, encrypted by the password (AES-256-CBC).
     */
    public static void writePrivateKey(OutputStream os, PrivateKey key, char[] password) throws IOException, OperatorCreationException {
        JceOpenSSLPKCS8EncryptorBuilder encryptor = new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC);
        encryptor.setPassword(password);
        JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(os, StandardCharsets.US_ASCII));
        writer.writeObject(new JcaPKCS8Generator(key, encryptor.build()));
        // The writer is flushed but not closed, so os stays open for the caller.
        writer.flush();
    }

    /**
     * Loads the first key entry of a PKCS#12 file, with its chain. The key is unlocked with the
     * file password.
     */
    public static CertificateWithPrivateKey loadPKCS12(InputStream is, char[] password) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
        KeyStore ks = KeyStore.getInstance(PKCS12);
        try {
            ks.load(is, password);
        } catch (IOException e) {
            // a wrong password shows up as the cause of the I/O error
            if (e.getCause() instanceof UnrecoverableKeyException) {
                // Rethrowing the cause lets callers tell a wrong password apart from a damaged or
                // non-PKCS#12 file.
                throw (UnrecoverableKeyException) e.getCause();
            }
            throw e;
        }
        Enumeration<String> aliases = ks.aliases();
        // Aliases come in the keystore's own enumeration order and the first key entry wins;
        // certificate-only entries are skipped.
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (ks.isKeyEntry(alias)) {
                Certificate[] chain = ks.getCertificateChain(alias);
                // The key is read with the same password that opened the file.
                return new CertificateWithPrivateKey((X509Certificate) ks.getCertificate(alias),
                        (PrivateKey) ks.getKey(alias, password), chain);
            }
        }
        // Reached when the file holds only certificates or nothing at all.
        throw new KeyStoreException("No private key entry found!");
    }

    public static CertificateWithPrivateKey loadPKCS12(String file, char[] password) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
        // The file stream is closed after loading, also on failure.
        try (InputStream is = new FileInputStream(file)) {
            return loadPKCS12(is, password);
        }
    }

    public static void writePKCS12(OutputStream os, String alias, String password, PrivateKey key, Certificate[] chain)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore ks = KeyStore.getInstance(PKCS12);
        // Starts from an empty in-memory store. The same password protects the key entry and the
        // written file, so loadPKCS12 can read the result back with one password.
        ks.load(null, password.toCharArray());
        ks.setKeyEntry(alias, key, password.toCharArray(), chain);
        ks.store(os, password.toCharArray());
    }

    public static void writePKCS12(String file, String alias, String password, PrivateKey key, Certificate[] chain)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        // Creates or truncates the file and closes it after writing, also on failure.
        try (OutputStream os = new FileOutputStream(file)) {
            writePKCS12(os, alias, password, key, chain);
        }
    }

    /**
     * Writes a PEM certificate signing request for the certificate's subject and key. Its
     * extension request repeats the certificate's CA constraint, key usage and alternative names.
     */
    public static void writeCSR(OutputStream os, CertificateWithPrivateKey certWithKey) throws OperatorCreationException, IOException {
        X509Certificate cert = certWithKey.getCertificate();
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        // Only the extensions of this description reach the request; its alias and entry flag are
        // not used.
        new CertificateInfo("csr", cert, true).build(new WrappedExtensionGenerator(extensions));

        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(
                JcaX500NameUtil.getSubject(cert), cert.getPublicKey());
        // With no extensions, the request carries no extensionRequest attribute at all.
        if (!extensions.isEmpty()) {
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
        }
        // The request is signed with the certificate's own private key, so the key must match the
        // certificate's public key for the signature to verify.
        ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm(certWithKey.getPrivateKey()))
                .build(certWithKey.getPrivateKey());

        JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(os, StandardCharsets.US_ASCII));
        writer.writeObject(builder.build(signer));
        writer.flush();
    }

    /**
     * Reads a PEM or DER certificate signing request into a certificate description: subject,
     * public key and the requested key usage and alternative names.
     */
    public static CertificateInfo parseCSR(String alias, InputStream is) throws IOException, InvalidKeySpecException {
        // The whole stream is buffered so the same bytes can be tried as PEM first and then as
        // DER.
        byte[] data = is.readAllBytes();
        PKCS10CertificationRequest csr;
        try (PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.US_ASCII))) {
            Object obj = parser.readObject();
            // If the parser finds no PEM request, including null for input without a PEM block,
            // the raw bytes are parsed as DER. Malformed DER then fails with IOException.
            csr = obj instanceof PKCS10CertificationRequest ? (PKCS10CertificationRequest) obj : new PKCS10CertificationRequest(data);
        }

        CertificateInfo certInfo = new CertificateInfo(alias, csr.getSubject().toString(), toPublicKey(csr.getSubjectPublicKeyInfo()));
        // Requested extensions are optional; without them the description holds only the subject
        // and the key.
        Extensions extensions = csr.getRequestedExtensions();
        if (extensions != null) {
            GeneralNames altNames = GeneralNames.fromExtensions(extensions, Extension.subjectAlternativeName);
            if (altNames != null) {
                certInfo.addAltNames(altNames);
            }
            KeyUsage keyUsage = KeyUsage.fromExtensions(extensions);
            if (keyUsage != null) {
                // The key usage bit string becomes an int of Bouncy Castle KeyUsage flags; for
                // example, digitalSignature with keyEncipherment gives 128 + 32 = 160.
                certInfo.setKeyUsage(ASN1BitString.getInstance(keyUsage.toASN1Primitive()).intValue());
            }
        }
        return certInfo;
    }

    private static PublicKey toPublicKey(SubjectPublicKeyInfo keyInfo) throws IOException, InvalidKeySpecException {
        // Only RSA and EC keys are accepted, the same two types the generators and the signature
        // choice here handle.
        ASN1ObjectIdentifier alg = keyInfo.getAlgorithm().getAlgorithm();
        String keyAlg;
        if (PKCSObjectIdentifiers.rsaEncryption.equals(alg)) {
            keyAlg = "RSA";
        } else if (X9ObjectIdentifiers.id_ecPublicKey.equals(alg)) {
            keyAlg = "EC";
        } else {
            throw new InvalidKeySpecException("Unsupported key algorithm " + alg.getId() + "!");
        }
        try {
            // getEncoded yields the DER SubjectPublicKeyInfo, which is the encoding
            // X509EncodedKeySpec expects.
            return KeyFactory.getInstance(keyAlg).generatePublic(new X509EncodedKeySpec(keyInfo.getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            // A key algorithm missing from the JCA providers is reported as an invalid key spec,
            // so callers handle one exception type.
            throw new InvalidKeySpecException(e);
        }
    }

    /**
     * Subject of the certificate form: CN, OU, O, L, ST, C and postal code, the blank ones left
     * out.
     */
    public static X500Name makeCertSubjectX500(Config form) {
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        // RDNs are added in this fixed order. For example, cn "www" and country "CZ" with the
        // other fields blank give "CN=www,C=CZ".
        addIfNotBlank(builder, BCStyle.CN, form.get("cn"));
        addIfNotBlank(builder, BCStyle.OU, form.get("ou"));
        addIfNotBlank(builder, BCStyle.O, form.get("org"));
        addIfNotBlank(builder, BCStyle.L, form.get("locality"));
        addIfNotBlank(builder, BCStyle.ST, form.get("state"));
        addIfNotBlank(builder, BCStyle.C, form.get("country"));
        addIfNotBlank(builder, BCStyle.POSTAL_CODE, form.get("postalCode"));
        return builder.build();
    }

    private static void addIfNotBlank(X500NameBuilder builder, ASN1ObjectIdentifier type, String value) {
        // Blank means null, empty or whitespace only; non-blank values are added untrimmed.
        if (StringUtils.isNotBlank(value)) {
            builder.addRDN(type, value);
        }
    }

    /**
     * The otherName value of a subject alternative name: the OID with the value as UTF8String.
     */
    public static ASN1Encodable otherName(ASN1ObjectIdentifier oid, String value) {
        // The value is always encoded as a UTF8String; other otherName value types are not
        // produced here.
        return new OtherName(oid, new DERUTF8String(value));
    }
}
