/*
 * Builds a self-signed RSA certificate from the values of a submitted form and stores it, with its
 * private key, as a PKCS#12 file named after the alias under a base directory. generate reads the
 * form and first checks that the target file stays inside the base directory. It then works out
 * the validity window, creates the key, and assembles the subject, extensions and subject
 * alternative names. It signs with SHA-256/RSA and passes the key and a one-element chain to
 * CertificateUtils.writePKCS12. When the form has no password, getPassword creates one and writes
 * it back, so callers read the final password from password_new after generate returns.
 */
package cz.drabevex.sso.cert;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.crypto.PasswordGenerator;
import cz.drabevex.libs.crypto.RSAKeySize;
import cz.drabevex.libs.util.ValueUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class SelfSignedCert {

	private static final Logger log = LoggerFactory.getLogger(SelfSignedCert.class);

	/**
	 * ca adds a critical basic constraints extension marking a CA and, unless noext is set, the
	 * keyCertSign usage. noext leaves out key usage, extended key usage and both key identifiers,
	 * but subject alternative names are added either way.
	 */
	public static void generate(
			String basePath,
			Config form,
			boolean ca,
			boolean noext)
					throws OperatorCreationException, IOException, CertificateException, NoSuchProviderException,
					NoSuchAlgorithmException, KeyStoreException {

		final String alias = form.get("alias");
		final String password = getPassword(form);
		final int keySize = getKeySize(form.get("keySize"));
		// Backdates the start by 600 seconds, so a peer whose clock runs slightly behind still
		// treats the certificate as valid.
		final int notBeforeSkew = 600; // in sec
		final int certValidityYears = form.getInt("validity");
		// The serial is the current time in milliseconds since the epoch, a positive value that
		// grows with each later run.
		final BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());
		final File storeFile = new File(basePath, alias + ".p12");
		// Runs before any key is generated, so a bad alias fails early and nothing is written.
		checkWithinBase(basePath, storeFile);
		final String storeName = storeFile.getAbsolutePath();
		List<String> altSubjects = form.getValues("altSubject");

		// certificate validity - starting time
		final Calendar cal = Calendar.getInstance();
		// Example: at 12:00:00 with validity 10, notBefore is 11:50:00. The next add restores
		// 12:00:00 before the years are added, so notAfter is 12:00:00 ten years later; the skew
		// shifts only the start.
		cal.add(Calendar.SECOND, 0 - notBeforeSkew);
		final Date notBefore = cal.getTime();
		cal.add(Calendar.SECOND, notBeforeSkew);
		cal.add(Calendar.YEAR, certValidityYears);
		final Date notAfter = cal.getTime();

		final KeyPair pair = CertificateUtils.generateRSAKeyPair(keySize);

		X500Name subject = makeCertSubjectX500(form);
		// Issuer equals subject, which makes the certificate self-signed; it is signed below with
		// the private key of the same pair.
		X500Name issuer = subject;

		SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded());
		X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(issuer, serial, notBefore, notAfter,
				subject, publicKeyInfo);
		if (ca) {
			certBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		}
		if (!noext) {
			// Key usage is critical; keyCertSign is ORed in only for a CA, because OR with 0
			// leaves the mask unchanged.
			certBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature
					| KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement
					| (ca ? KeyUsage.keyCertSign : 0)));
			certBuilder.addExtension(Extension.extendedKeyUsage, false,
					new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_serverAuth }));

			// Authority and subject key identifiers derive from the same public key, because the
			// issuer's key is the subject's key.
			JcaX509ExtensionUtils jca = new JcaX509ExtensionUtils();
			certBuilder.addExtension(Extension.authorityKeyIdentifier, false,
					jca.createAuthorityKeyIdentifier(pair.getPublic()));
			certBuilder.addExtension(Extension.subjectKeyIdentifier, false,
					jca.createSubjectKeyIdentifier(pair.getPublic()));
		}

		// The CN from the subject field is appended after any altSubject values, and a new list is
		// made when the form has none.
		String cn = form.get("subject");
		if (altSubjects == null) {
			altSubjects = new ArrayList<>(1);
		}
		altSubjects.add(cn);
		addAltSubjects(certBuilder, altSubjects);

		JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder("SHA256WithRSAEncryption");
		ContentSigner contentSigner = contentSignerBuilder.build(pair.getPrivate());
		X509CertificateHolder holder = certBuilder.build(contentSigner);
		InputStream certStream = new ByteArrayInputStream(holder.getEncoded());

		// Parsing the encoded bytes through the "BC" provider turns the BouncyCastle holder into a
		// JCA X509Certificate for the keystore writer. If that provider is not registered,
		// getInstance throws NoSuchProviderException.
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
		X509Certificate generatedCertificate = (X509Certificate) cf.generateCertificate(certStream);
		// The chain holds only the certificate itself, since there is no separate issuer
		// certificate.
		Certificate[] certChain = new Certificate[1];
		certChain[0] = generatedCertificate;

		CertificateUtils.writePKCS12(storeName, alias, password, pair.getPrivate(), certChain);
	}

	/**
	 * Example: base /keys/a with alias ../ab gives /keys/ab.p12, which is rejected. Canonical
	 * paths resolve the .. segments, and the appended separator stops a sibling such as /keys/ab
	 * from passing as a plain string prefix of /keys/a.
	 */
	private static void checkWithinBase(String basePath, File file) throws IOException {
		String base = new File(basePath, "").getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!file.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("invalid keystore alias: " + file.getName());
		}
	}

	/**
	 * Each value is trimmed; values that match a dotted IPv4 quad become iPAddress entries and all
	 * others dNSName entries. The extension is marked critical, and a null list adds nothing.
	 */
	private static void addAltSubjects(X509v3CertificateBuilder certBuilder, List<String> altSubjects)
			throws CertIOException {
		ArrayList<GeneralName> names = new ArrayList<>(4);
		if (altSubjects != null) {
			for (String s : altSubjects) {
				s = s.trim();
				if (isIPAddress(s)) {
					names.add(new GeneralName(GeneralName.iPAddress, s));
				} else {
					names.add(new GeneralName(GeneralName.dNSName, s));
				}
			}
			certBuilder.addExtension(Extension.subjectAlternativeName, true,
					new GeneralNames(names.toArray(new GeneralName[names.size()])));
		}
	}

	private static boolean isIPAddress(String value) {
		return value.matches(
				"^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])");
	}

	/**
	 * RDNs are added in CN, OU, O, C order, and blank fields are left out rather than added empty.
	 */
	private static X500Name makeCertSubjectX500(Config form) {
		String cn = form.get("subject");
		String ou = form.get("ou");
		String org = form.get("org");
		String country = form.get("country");

		X500NameBuilder nameBuilder = new X500NameBuilder();
		addIfNotBlank(nameBuilder, BCStyle.CN, cn);
		addIfNotBlank(nameBuilder, BCStyle.OU, ou);
		addIfNotBlank(nameBuilder, BCStyle.O, org);
		addIfNotBlank(nameBuilder, BCStyle.C, country);

		return nameBuilder.build();
	}

	private static void addIfNotBlank(X500NameBuilder builder, ASN1ObjectIdentifier oid, String val) {
		if (ValueUtil.isNotBlank(val)) {
			builder.addRDN(oid, val);
		}
	}

	/**
	 * With no password entered, one is generated and written back into the form so the caller can
	 * read it from password_new. If writing back fails, a warning is logged and an
	 * IllegalStateException is thrown, so no keystore is written.
	 */
	private static String getPassword(Config form) {
		String password = form.get("password_new");
		// A value of only whitespace counts as no password, the same as an empty or null one.
		if (StringUtils.isBlank(password)) {
			password = PasswordGenerator.getRandomPassword("*******");
			try {
				form.set("password_new", password);
				// we need to set repeat value as well because the value is first validated
				// and only then the action is performed. Consequently our generated password
				// would be wiped out by the validation intended to check password repeating
				// logic i.e. if two passwords are different when both are not empty
				form.set("password_repeat", password);
			} catch (ConfigValueException e) {
				if(log.isWarnEnabled()) {
					log.warn("Error setting certificate password field!", e);
				}
				throw new IllegalStateException("Error setting certificate password field!", e);
			}
		}
		return password;
	}

	/**
	 * val must name an RSAKeySize constant, such as RSA_2048, the form's default; the constant
	 * supplies the bit length used for key generation.
	 */
	private static int getKeySize(String val) {
		return RSAKeySize.valueOf(val).getSize();
	}

}
