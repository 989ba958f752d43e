/*
 * Issues X.509 certificates from a certificate authority whose certificate and private key are
 * kept in a CertificateStore under caCertAlias. The one-argument constructor loads that root
 * certificate, or creates and stores a self-signed RSA root if loading fails. Every issuing path
 * does the same steps in order: fill CertificateInfo defaults and the issuer, get a builder from
 * createBuilder (which assigns a serial number), add extensions through certInfo.build, then sign
 * with the CA or own private key. Serial numbers come from a per-instance counter that is saved to
 * a file beside the store after each use, guarded by a lock shared across all instances.
 */
package cz.drabevex.sso.cert;

import cz.drabevex.libs.crypto.RSAKeySize;
import cz.drabevex.libs.util.Files;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.AppRuntimeException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateAuthorityImpl implements CertificateAuthority {

	private static final Logger log = LoggerFactory.getLogger(CertificateAuthorityImpl.class);
	/**
	 * Skew passed with every default validity to CertificateInfo.setValidityInYears.
	 */
	private static final int DEFAULT_CERT_SKEW = 600;
	private static final int DEFAULT_CERT_VALIDITY_YEARS = 10;
	private static final String DEFAULT_ROOTCERT_SUBJECT = "cn=KeyShieldSSO-CA-Root";

	private final CertificateStore store;
	private final String caCertAlias;

	/**
	 * Static, so every instance takes the same lock even though each has its own serialNo. It is
	 * reentrant because nextSerial holds it while saveSerialNo takes it again.
	 */
	private static final Lock accessLock = new ReentrantLock();
	/**
	 * The next counter value to hand out; it is overwritten by loadSerialNo during construction.
	 */
	private BigInteger serialNo = BigInteger.ONE;
	private SecureRandom rnd = new SecureRandom();

	/**
	 * Order matters: the root is loaded or created before the serial counter is read, and creating
	 * a root calls nextSerial, which already saves the counter.
	 */
	public CertificateAuthorityImpl(CertificateStore store) {
		this.store = store;
		this.caCertAlias = "ca-root-cert";

		initRootCert();

		loadSerialNo();
	}

	/**
	 * Does not load or create the root certificate, so a certificate must already be stored under
	 * caCertAlias when a signing method loads it.
	 */
	public CertificateAuthorityImpl(CertificateStore store, String caCertAlias) {
		this.store = store;
		this.caCertAlias = caCertAlias; // set caRootCertificate alias

		loadSerialNo();
	}

	/**
	 * Only InvalidParamException from the load leads to creating a root; any failure while
	 * creating it becomes an AppRuntimeException, so construction fails instead of leaving an
	 * authority with no root.
	 */
	private final X509Certificate initRootCert() {
		try {
			if (log.isDebugEnabled()) {
				log.debug("loading CA certificate '" + caCertAlias + "'...");
			}
			return store.load(caCertAlias);
		} catch (InvalidParamException e) {
			try {
				if (log.isDebugEnabled()) {
					log.debug("failed to load CA root certificate (" + e.getMessage()
							+ ") => will try to create new '" + caCertAlias + "'...");
				}
				return createRootCertificate(KeyAlgorithm.RSA, DEFAULT_ROOTCERT_SUBJECT, DEFAULT_CERT_VALIDITY_YEARS,
						"changeit".toCharArray());
			} catch (OperatorCreationException | CertificateException | NoSuchProviderException 
					| NoSuchAlgorithmException | InvalidAlgorithmParameterException | IOException | AppException e1) {
				throw new AppRuntimeException("Failed to initialize CA certificate '" + caCertAlias + "'!", e1);
			}
		}
	}

	@Override
	public X509Certificate createRootCertificate(KeyAlgorithm certAlg, String subject, int certValidityYears, char[] caPassword) throws OperatorCreationException, CertificateException, NoSuchProviderException, IOException, NoSuchAlgorithmException, AppException, InvalidAlgorithmParameterException {
		// generate key pair and self-signed certificate (key usage: keyCertSign | cRLSign)
		int keySize = RSAKeySize.RSA_4096.getSize();
		// The RSA 4096 size is only used when certAlg is RSA; for any other algorithm an EC key
		// pair is generated and the size is ignored.
		CertificateWithPrivateKey crt = createSelfsignedCertificate(certAlg, subject, certValidityYears, keySize, 6, true);

		if (log.isDebugEnabled()) {
			log.debug("Root certificate created => storing into CA keystore...");
		}

		// store root CA certificate into keystore
		store.set(caCertAlias, crt.getCertificate(), crt.getPrivateKey(), new Certificate[] { crt.getCertificate() },
				caPassword);

		if (log.isDebugEnabled()) {
			log.debug("Root certificate successfully stored.");
		}

		return crt.getCertificate();
	}

	@Override
	public CertificateWithPrivateKey createSelfsignedCertificate(KeyAlgorithm certAlg, String subject, int certValidityYears, int keySize, int keyUsage, boolean caCert) throws NoSuchAlgorithmException, CertIOException, OperatorCreationException, IOException, CertificateException, NoSuchProviderException, InvalidAlgorithmParameterException {

		KeyPair keyPair;
		// Any value other than RSA takes the EC branch.
		if (certAlg == KeyAlgorithm.RSA) {
			if (log.isDebugEnabled()) {
				log.debug("Generating RSA key pair (" + keySize + ")...");
			}

			keyPair = CertificateUtils.generateRSAKeyPair(keySize);

			if (log.isDebugEnabled()) {
				log.debug("RSA key pair generated.");
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Generating ECC key pair...");
			}

			keyPair = CertificateUtils.generateECKeyPair();

			if (log.isDebugEnabled()) {
				log.debug("ECC key pair generated.");
			}
		}

		return createSelfsignedCertificate(subject, certValidityYears, keyPair, keyUsage, caCert);
	}

	public CertificateWithPrivateKey createSelfsignedCertificate(String subject, int certValidityYears, KeyPair keyPair, int keyUsage, boolean caCert) throws NoSuchAlgorithmException, CertIOException, OperatorCreationException, IOException, CertificateException, NoSuchProviderException {

		// Issuer equals subject so the certificate is self-signed; "temp" is passed as the first
		// CertificateInfo argument.
		CertificateInfo certInfo = new CertificateInfo("temp", subject, keyPair.getPublic()).setIssuer(subject)
				.setValidityInYears(certValidityYears, DEFAULT_CERT_SKEW);
		certInfo.setCa(caCert);
		certInfo.setKeyUsage(keyUsage);

		return createSelfsignedCertificate(certInfo, keyPair);
	}

	@Override
	public CertificateWithPrivateKey createSelfsignedCertificate(CertificateInfo certInfo, KeyPair keyPair) throws CertIOException, NoSuchAlgorithmException, OperatorCreationException, IOException, CertificateException, NoSuchProviderException {

		// Issuer is forced to the subject whatever the caller set, and the certificate is signed
		// with the pair's own private key.
		certInfo.setIssuer(certInfo.getSubject());
		// Defaults apply if either bound is missing, replacing both.
		if (certInfo.getNotBefore() == null || certInfo.getNotAfter() == null) {
			certInfo.setValidityInYears(DEFAULT_CERT_VALIDITY_YEARS, DEFAULT_CERT_SKEW);
		}

		// create certificate builder
		CertificateBuilder certBuilder = createBuilder(certInfo);

		// add extensions
		certInfo.build(certBuilder);

		// sign certificate
		X509Certificate newCert = sign(certBuilder, keyPair.getPublic(), keyPair.getPrivate());
		return new CertificateWithPrivateKey(newCert, keyPair.getPrivate(),
				new Certificate[] { newCert });
	}

	private CertificateBuilder wrapBuilder(X509v3CertificateBuilder certBuilder) {
		return new WrappedX509v3CertificateBuilder(certBuilder);
	}

	private CertificateExtensions wrapBuilder(X509v2AttributeCertificateBuilder certBuilder) {
		return new WrappedX509v2AttributeCertificateBuilder(certBuilder);
	}

	@Override
	public X509Certificate createCertificate(CertificateInfo certInfo, CertificateWithPrivateKey caCertOverride,
			char[] caPassword) throws OperatorCreationException,
			IOException, CertificateException, NoSuchProviderException,
			NoSuchAlgorithmException, UnrecoverableKeyException, InvalidParamException {

		// A non-null override replaces the stored CA entirely, so no password is needed for it;
		// otherwise the CA key is read from the store with caPassword.
		CertificateWithPrivateKey caCert = caCertOverride == null ? store.loadWithKey(caCertAlias, caPassword) : caCertOverride;
		// The issuer name is copied from the CA certificate's subject so the new certificate
		// chains to it.
		certInfo.setIssuerX500(JcaX500NameUtil.getSubject(caCert.getCertificate()));

		// apply default validity and key usage
		if (certInfo.getNotBefore() == null || certInfo.getNotAfter() == null) {
			certInfo.setValidityInYears(DEFAULT_CERT_VALIDITY_YEARS, DEFAULT_CERT_SKEW);
		}
		// Zero means the caller set no key usage; a non-zero value is kept as given.
		if (certInfo.getKeyUsage() == 0) {
			certInfo.setKeyUsage(184);
		}

		// create certificate builder
		CertificateBuilder certBuilder = createBuilder(certInfo);

		JcaX509ExtensionUtils jca = new JcaX509ExtensionUtils();

		// add extensions
		certInfo.build(certBuilder);

		if (!certInfo.isNoext()) { // add key identifier extensions unless disabled
			// The subject key identifier is skipped only for a non-CA certificate whose public key
			// is the CA's own key; a CA certificate always gets one.
			if (certInfo.isCa() || !certInfo.getPublicKey().equals(caCert.getCertificate().getPublicKey())) {
				certBuilder.addExtension(Extension.subjectKeyIdentifier, false,
						jca.createSubjectKeyIdentifier(certInfo.getPublicKey()));
			}
			certBuilder.addExtension(Extension.authorityKeyIdentifier, false,
					jca.createAuthorityKeyIdentifier(caCert.getCertificate().getPublicKey()));
		}

		// sign certificate
		return sign(certBuilder, caCert);
	}

	/**
	 * Unlike createCertificate, this always uses the stored CA, overwrites any key usage the
	 * caller set, and adds no key identifier extensions.
	 */
	@Override
	public X509Certificate createAttributeCertificate(CertificateInfo certInfo, char[] caPassword)
			throws UnrecoverableKeyException, NoSuchAlgorithmException, OperatorCreationException,
				   CertificateException, NoSuchProviderException, IOException, InvalidParamException {

		// retrieve CA certificate and private key
		CertificateWithPrivateKey caCert = store.loadWithKey(caCertAlias, caPassword);

		// extract distinguished name
		String issuer = CertificateUtils.getIssuer(caCert.getCertificate());

		// The issuer is passed as a String taken from the CA certificate via
		// CertificateUtils.getIssuer, rather than as an X500Name.
		certInfo.setIssuer(issuer);
		if (certInfo.getNotBefore() == null || certInfo.getNotAfter() == null) {
			certInfo.setValidityInYears(DEFAULT_CERT_VALIDITY_YEARS, DEFAULT_CERT_SKEW);
		}
		certInfo.setKeyUsage(184);

		// create certificate builder
		CertificateBuilder certBuilder = createBuilder(certInfo);

		// add extensions
		certInfo.build(certBuilder);

		return sign(certBuilder, caCert);
	}

	/**
	 * Splits a certificate-and-key bundle so signing uses the CA's private key.
	 */
	public X509Certificate sign(CertificateBuilder certBuilder, CertificateWithPrivateKey caCert)
			throws CertIOException, OperatorCreationException, IOException, CertificateException,
				   NoSuchProviderException, NoSuchAlgorithmException {

		X509Certificate cert = caCert.getCertificate();
		PrivateKey privateKey = caCert.getPrivateKey();

		return sign(certBuilder, cert, privateKey);
	}

	private X509Certificate sign(CertificateBuilder certBuilder, X509Certificate caCert, PrivateKey privateKey)
			throws CertIOException, OperatorCreationException, IOException, CertificateException,
			NoSuchProviderException, NoSuchAlgorithmException {
		JcaX509ExtensionUtils jca = new JcaX509ExtensionUtils();
		return sign(certBuilder, jca.createAuthorityKeyIdentifier(caCert.getPublicKey()), privateKey);
	}

	private X509Certificate sign(CertificateBuilder certBuilder, PublicKey caPublicKey, PrivateKey privateKey)
			throws CertIOException, OperatorCreationException, IOException, CertificateException,
			NoSuchProviderException, NoSuchAlgorithmException {
		JcaX509ExtensionUtils jca = new JcaX509ExtensionUtils();
		return sign(certBuilder, jca.createAuthorityKeyIdentifier(caPublicKey), privateKey);
	}

	/**
	 * The signature algorithm follows the private key type: an ECKey gives SHA256withECDSA, any
	 * other key gives SHA256WithRSAEncryption. A key that fits neither makes the signer build
	 * fail.
	 */
	private X509Certificate sign(CertificateBuilder certBuilder, AuthorityKeyIdentifier authorityKeyId,
								 PrivateKey privateKey)
			throws CertIOException, OperatorCreationException, IOException, CertificateException,
				   NoSuchProviderException {

		// sign certificate
		JcaContentSignerBuilder contentSignerBuilder;
		if (privateKey instanceof ECKey) {
			contentSignerBuilder = new JcaContentSignerBuilder("SHA256withECDSA");
		} else {
			contentSignerBuilder = new JcaContentSignerBuilder("SHA256WithRSAEncryption");
		}
		ContentSigner contentSigner = contentSignerBuilder.build(privateKey);
		return certBuilder.build(contentSigner);
	}

	/**
	 * Each call uses up one serial number and saves the counter, even if signing later fails. The
	 * issuer must already be set on certInfo, as every caller does, and the subject string must
	 * parse as an X.500 name.
	 */
	private CertificateBuilder createBuilder(CertificateInfo certInfo) {

		SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(certInfo.getPublicKey().getEncoded());
		X500Name issuer = certInfo.getIssuerX500();
		X500Name subject = new X500Name(certInfo.getSubject());

		X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(issuer, nextSerial(),
				certInfo.getNotBefore(), certInfo.getNotAfter(), subject, publicKeyInfo);

		return wrapBuilder(certBuilder);
	}

	/**
	 * The counter is read and incremented under the lock so two calls never get the same high
	 * part. The result is counter shifted left 48 bits plus 48 random low bits: counter 5 gives 5
	 * × 2^48 = 1407374883553280 plus a value from 0 to 2^48 − 1.
	 */
	private BigInteger nextSerial() {
		BigInteger ret;
		try {
			accessLock.lock();
			ret = serialNo;
			serialNo = serialNo.add(BigInteger.ONE);
			saveSerialNo();
		} finally {
			accessLock.unlock();
		}

		// The mask keeps the low 48 bits of the random long, so the added part is never negative.
		return ret.shiftLeft(48).add(BigInteger.valueOf((rnd.nextLong() & 0x0000FFFFFFFFFFFFL)));
	}

	/**
	 * A missing main file means the last save stopped between renaming and writing, so the backup
	 * holds the latest value. BigInteger.ONE is passed as the default to Files.load. On
	 * IOException serialNo keeps its current value.
	 */
	public final void loadSerialNo() {
		String fileName = getSerialNoFileName();
		try {
			accessLock.lock();
			if (!new File(fileName).exists()) {
				serialNo = Files.load(fileName + ".bak", BigInteger.ONE);
			} else {
				serialNo = Files.load(fileName, BigInteger.ONE);
			}
		} catch (IOException e) {
			log.warn("Failed to read auth cert serial number from: '" + fileName + "' -> will start from 1");
		} finally {
			accessLock.unlock();
		}
	}

	/**
	 * Old backup is deleted, the current file renamed to backup, then the new value written, so at
	 * any moment either the main file or the backup holds the last saved counter. The saved value
	 * is the next one to hand out, not the one just issued.
	 */
	private void saveSerialNo() {
		String fileName = getSerialNoFileName();
		try {
			accessLock.lock();
			new File(fileName + ".bak").delete();
			File existingFile = new File(fileName);
			if (existingFile.exists()) {
				FileUtils.tryRename(existingFile, new File(fileName + ".bak"));
			}
			Files.save(fileName, serialNo);
		} catch (IOException e) {
			log.warn("Failed to save auth cert serial number to: '" + fileName + "' !", e);
		} finally {
			accessLock.unlock();
		}
	}

	/**
	 * Uses the fixed text "ca-root-cert", not caCertAlias, so instances with different aliases on
	 * the same store path share one counter file. Example: a store path of /data/ca.jks gives
	 * /data/ca.jks.ca-root-cert.serial.
	 */
	private String getSerialNoFileName() {
		return new StringBuilder().append(store.getPath()).append(".").append("ca-root-cert").append(".serial").toString();
	}

	/**
	 * Returns only the CA certificate, without its private key, so no password is needed.
	 */
	@Override
	public X509Certificate getCertificate() throws InvalidParamException {
		return store.load(caCertAlias);
	}

	/**
	 * Passing null as the override makes the CA certificate and key load from the store.
	 */
	@Override
	public X509Certificate createCertificate(CertificateInfo certInfo, char[] caPassword) throws OperatorCreationException, IOException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidParamException {
		return createCertificate(certInfo, null, caPassword);
	}
}
