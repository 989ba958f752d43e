/*
 * Describes one certificate, either read from an X509Certificate (subject, issuer, validity, CA
 * flag, key usage, self-signed flag, alternative names) or assembled through fluent setters to
 * request a new one. build turns the CA flag, the key usage mask and the alternative names into
 * extensions on an issuing builder. hasKeyUsage tests the mask against an intended use. Subject
 * parts are parsed from the subject string on each call, and the alternative-name list is one live
 * list that reading and building share.
 */
package cz.drabevex.sso.cert;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.drabevex.sso.cert.SubjectAlternativeName.SubjectType;

import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description of a certificate: read from an existing certificate, or filled in (forms, CSR) to
 * issue a new one. Key usage is the X.509 KeyUsage bit mask as BouncyCastle's KeyUsage encodes it
 * (digitalSignature 0x80 ... encipherOnly 0x01, decipherOnly 0x8000); 0 means no key usage
 * extension.
 */
public class CertificateInfo {

    private static final Logger log = LoggerFactory.getLogger(CertificateInfo.class);

    /**
     * 0x80 | 0x20 | 0x10 | 0x08 = 0xB8.
     */
    private static final int TLS_KEY_USAGE = KeyUsage.digitalSignature | KeyUsage.keyEncipherment
            | KeyUsage.dataEncipherment | KeyUsage.keyAgreement;
    /**
     * 0x04 | 0x02 = 0x06.
     */
    private static final int CA_KEY_USAGE = KeyUsage.keyCertSign | KeyUsage.cRLSign;
    /**
     * Zero makes build skip the key usage extension.
     */
    private static final int KSAPI_KEY_USAGE = 0;

    /**
     * Bits in the order of X509Certificate.getKeyUsage().
     */
    private static final int[] KEY_USAGE_BITS = { KeyUsage.digitalSignature, KeyUsage.nonRepudiation,
            KeyUsage.keyEncipherment, KeyUsage.dataEncipherment, KeyUsage.keyAgreement, KeyUsage.keyCertSign,
            KeyUsage.cRLSign, KeyUsage.encipherOnly, KeyUsage.decipherOnly };

    private final String alias;
    private final PublicKey publicKey;
    /**
     * Whether the alias was a private key entry; the subject and public-key constructor sets
     * false.
     */
    private final boolean privateKeyEntry;
    private String subject;
    /**
     * Null until a certificate constructor or a setter provides an issuer.
     */
    private X500Name issuerX500;
    private Date notBefore;
    private Date notAfter;
    private int keyUsage;
    private boolean ca;
    private boolean selfSigned;
    private boolean noext;
    private final List<SubjectAlternativeName> altNames = new ArrayList<>();

    /**
     * A description for a new certificate: it has no issuer, validity, key usage or alternative
     * names until they are set.
     */
    public CertificateInfo(String alias, String subject, PublicKey publicKey) {
        this.alias = alias;
        this.subject = subject;
        this.publicKey = publicKey;
        this.privateKeyEntry = false;
    }

    public CertificateInfo(String alias, X509Certificate cert, boolean privateKeyEntry) {
        this.alias = alias;
        this.publicKey = cert.getPublicKey();
        this.privateKeyEntry = privateKeyEntry;
        this.subject = JcaX500NameUtil.getSubject(cert).toString();
        this.issuerX500 = JcaX500NameUtil.getIssuer(cert);
        this.notBefore = cert.getNotBefore();
        this.notAfter = cert.getNotAfter();
        // getBasicConstraints gives -1 for a non-CA and the path length limit otherwise, so any CA
        // constraint sets ca.
        this.ca = cert.getBasicConstraints() != -1;
        // A certificate without the extension yields null flags and therefore mask 0.
        this.keyUsage = toKeyUsage(cert.getKeyUsage());
        try {
            // A failed check counts as not self-signed instead of failing the whole description.
            this.selfSigned = CertificateUtils.isSelfSigned(cert);
        } catch (GeneralSecurityException e) {
            this.selfSigned = false;
        }
        // The raw value is an octet string wrapping the DER names; parseExtensionValue unwraps it
        // before GeneralNames reads it.
        byte[] san = cert.getExtensionValue(Extension.subjectAlternativeName.getId());
        if (san != null) {
            try {
                addAltNames(GeneralNames.getInstance(JcaX509ExtensionUtils.parseExtensionValue(san)));
            } catch (IOException e) {
                // Names that cannot be read leave the list without them, but the rest of the
                // description is kept.
                log.warn("unreadable subject alternative names in certificate '" + subject + "'", e);
            }
        }
    }

    private static int toKeyUsage(boolean[] flags) {
        // For example, flags [true, false, true] give 0x80 | 0x20 = 0xA0; entries past the nine
        // known bits are ignored.
        int ret = 0;
        if (flags != null) {
            for (int i = 0; i < flags.length && i < KEY_USAGE_BITS.length; i++) {
                if (flags[i]) {
                    ret |= KEY_USAGE_BITS[i];
                }
            }
        }
        return ret;
    }

    /**
     * Adds the names of a subjectAlternativeName extension (of a certificate or a CSR).
     */
    void addAltNames(GeneralNames names) {
        // Appends to the existing list; call clearAltNames first to replace it.
        for (GeneralName gn : names.getNames()) {
            SubjectType type = SubjectType.fromTag(gn.getTagNo());
            ASN1Encodable name = gn.getName();
            switch (gn.getTagNo()) {
                case GeneralName.otherName:
                    OtherName other = OtherName.getInstance(name);
                    // Keeps the otherName type OID alongside the text of its value.
                    altNames.add(new SubjectAlternativeName(type, other.getTypeID(), toText(other.getValue())));
                    break;
                case GeneralName.iPAddress:
                    try {
                        byte[] addr = ASN1OctetString.getInstance(name).getOctets();
                        altNames.add(new SubjectAlternativeName(type, InetAddress.getByAddress(addr).getHostAddress()));
                    } catch (IOException e) {
                        log.warn("invalid IP address in subject alternative names of '" + subject + "'", e);
                    }
                    break;
                case GeneralName.directoryName:
                    // Directory names are kept in X500Name string form.
                    altNames.add(new SubjectAlternativeName(type, X500Name.getInstance(name).toString()));
                    break;
                default:
                    // DNS names, e-mail addresses and URIs, for example, land here as their string
                    // value.
                    altNames.add(new SubjectAlternativeName(type, toText(name)));
            }
        }
    }

    private static String toText(ASN1Encodable value) {
        // String types give their content; other structures fall back to BouncyCastle's text form.
        return value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
    }

    /**
     * Adds the extensions this description asks for: basic constraints of a CA, key usage and
     * subject alternative names.
     */
    public void build(CertificateExtensions builder) throws IOException {
        // The CA constraint and the key usage are added as critical, and the alternative names as
        // non-critical.
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        if (keyUsage != 0) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        }
        if (!altNames.isEmpty()) {
            GeneralName[] names = new GeneralName[altNames.size()];
            for (int i = 0; i < names.length; i++) {
                // Each entry converts itself back into a GeneralName.
                names[i] = altNames.get(i).toGeneralName();
            }
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        }
    }

    public boolean hasKeyUsage(KeyUsageFilter filter) {
        switch (filter) {
            case SSL:
                // A certificate without key usage passes this check. The TLS mask 0xB8 passes
                // through digitalSignature, while the CA mask 0x06 fails.
                return keyUsage == 0 || (keyUsage & (KeyUsage.digitalSignature | KeyUsage.keyEncipherment)) != 0;
            case API:
                // API needs keyCertSign (0x04), so the CA mask 0x06 passes.
                return keyUsage == 0 || (keyUsage & KeyUsage.keyCertSign) != 0;
            case CA:
                // Only the basic constraint counts here, not the key usage bits.
                return ca;
            default:
                // Any other filter accepts every certificate.
                return true;
        }
    }

    public String getAlias() {
        return alias;
    }

    public String getSubject() {
        return subject;
    }

    public CertificateInfo setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getIssuer() {
        return issuerX500 == null ? null : issuerX500.toString();
    }

    public CertificateInfo setIssuer(String issuer) {
        // The string is parsed as an X.500 name, e.g. "CN=Root,O=Example".
        this.issuerX500 = new X500Name(issuer);
        return this;
    }

    /**
     * Left out of JSON; getIssuer carries the issuer as text instead.
     */
    @JsonIgnore
    public X500Name getIssuerX500() {
        return issuerX500;
    }

    public CertificateInfo setIssuerX500(X500Name issuer) {
        this.issuerX500 = issuer;
        return this;
    }

    private String subjectPart(ASN1ObjectIdentifier type) {
        // Parses the subject on each call and returns the first value of that attribute as escaped
        // text. For example, "CN=host,O=Org" gives "host" for CN and null for OU.
        RDN[] rdns = new X500Name(subject).getRDNs(type);
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    public String getCn() {
        return subjectPart(BCStyle.CN);
    }

    public String getOu() {
        return subjectPart(BCStyle.OU);
    }

    public String getOrg() {
        return subjectPart(BCStyle.O);
    }

    public String getLocality() {
        return subjectPart(BCStyle.L);
    }

    public String getState() {
        return subjectPart(BCStyle.ST);
    }

    public String getCountry() {
        return subjectPart(BCStyle.C);
    }

    public String getPostalCode() {
        return subjectPart(BCStyle.POSTAL_CODE);
    }

    @JsonIgnore
    public PublicKey getPublicKey() {
        return publicKey;
    }

    public KeyAlgorithm getKeyAlg() {
        // Any key that is not EC is reported as RSA.
        return publicKey instanceof ECKey ? KeyAlgorithm.EC : KeyAlgorithm.RSA;
    }

    public int getKeySize() {
        if (publicKey instanceof RSAKey) {
            // The modulus bit length, e.g. 2048.
            return ((RSAKey) publicKey).getModulus().bitLength();
        } else if (publicKey instanceof ECKey) {
            // The group order bit length, e.g. 256 for a P-256 key.
            return ((ECKey) publicKey).getParams().getOrder().bitLength();
        }
        // Zero for other key types or a null key.
        return 0;
    }

    public boolean isPrivateKeyEntry() {
        return privateKeyEntry;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public CertificateInfo setValidity(Date notBefore, Date notAfter) {
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        return this;
    }

    /**
     * Validity starts skewSeconds in the past and ends the given number of years from now.
     */
    public CertificateInfo setValidityInYears(int years, int skewSeconds) {
        Calendar cal = Calendar.getInstance();
        // now is kept so that the skew shifts only the start.
        Date now = cal.getTime();
        cal.add(Calendar.SECOND, -skewSeconds);
        notBefore = cal.getTime();
        cal.setTime(now);
        // For example, years 2 and skew 300 at 12:00 give 11:55 today and 12:00 two years later.
        cal.add(Calendar.YEAR, years);
        notAfter = cal.getTime();
        return this;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    public CertificateInfo setKeyUsage(int keyUsage) {
        this.keyUsage = keyUsage;
        return this;
    }

    public CertificateInfo setTLSKeyUsage() {
        return setKeyUsage(TLS_KEY_USAGE);
    }

    /**
     * A CA certificate: certificate and CRL signing, with the CA basic constraint.
     */
    public CertificateInfo setCAKeyUsage() {
        // Also sets the CA flag, so build adds basic constraints; setKeyUsage alone leaves that
        // flag unchanged.
        this.ca = true;
        return setKeyUsage(CA_KEY_USAGE);
    }

    /**
     * The API certificate carries no key usage extension.
     */
    public CertificateInfo setKSAPIKeyUsage() {
        return setKeyUsage(KSAPI_KEY_USAGE);
    }

    public boolean isCa() {
        return ca;
    }

    public CertificateInfo setCa(boolean ca) {
        this.ca = ca;
        return this;
    }

    public boolean isSelfSigned() {
        return selfSigned;
    }

    public CertificateInfo setSelfSigned(boolean selfSigned) {
        this.selfSigned = selfSigned;
        return this;
    }

    public boolean isNoext() {
        return noext;
    }

    public List<SubjectAlternativeName> getAltNames() {
        // Returns the live list, so changes made through it reach build.
        return altNames;
    }

    public void addAltName(SubjectAlternativeName altName) {
        altNames.add(altName);
    }

    public void clearAltNames() {
        altNames.clear();
    }
}
