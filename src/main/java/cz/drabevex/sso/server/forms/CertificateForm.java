/*
 * Builds the certificate form used to create a certificate, renew an existing one, or sign an
 * uploaded CSR, on top of the Config framework with keys under the "ca.cert." prefix. Each
 * constructor builds one section whose id and editable or visible fields depend on the form type,
 * then calls init. The renew paths also copy an existing CertificateInfo into the fields. populate
 * decodes a certificate's key usage bit mask into a preset plus nine flag fields. fill,
 * fillKeyUsage and getKeyUsage do the reverse, writing the subject, validity, self-signed flag,
 * key usage and alternative names back into a CertificateInfo.
 */
package cz.drabevex.sso.server.forms;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.FileProvider;
import cz.drabevex.libs.config.ISOCountries;
import cz.drabevex.libs.config.IntValueValidator;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.config.StringLengthValidator;
import cz.drabevex.libs.crypto.RSAKeySize;
import cz.drabevex.sso.cert.CertificateInfo;
import cz.drabevex.sso.cert.CertificateUtils;
import cz.drabevex.sso.cert.KeyAlgorithm;
import cz.drabevex.sso.cert.KeyUsagePreset;
import cz.drabevex.sso.cert.SubjectAlternativeName;
import cz.drabevex.sso.cert.SubjectAlternativeName.SubjectType;
import cz.drabevex.sso.ex.AppRuntimeException;

import java.util.List;

public class CertificateForm extends Config {

    /**
     * Form variant; it selects the section id and decides whether alias is read-only, whether the
     * CSR upload field exists and whether key type and size are shown.
     */
    enum Type {
        CREATE,
        RENEW,
        SIGN_CSR
    }

    /**
     * Field key of the CSR upload, added only for SIGN_CSR forms.
     */
    private static final String CSR_FILE = "csrFile";
    public static final int NOTE_LENGTH = 4000;
    public static final String SEC_FILE = "file";
    public static final String FILE_SIZE_LIMIT_ATTR = "fileSizeLimit";

    /**
     * The single section built by the constructor; it holds every field and validator of the form.
     */
    protected final ConfigSection section;

    /**
     * All fields are added to the section by makeForm before init runs, so init sees the complete
     * form.
     */
    private CertificateForm(Type formType) {

        super("ca.cert.");

        String sectionId = formTypeSectionId(formType);
        section = newSection(sectionId);
        makeForm(section, formType);
        init();
    }

    public static CertificateForm createCertificateForm() {

        CertificateForm form = new CertificateForm(Type.CREATE);
        return form;
    }

    /**
     * Wraps a population failure in an unchecked AppRuntimeException, so callers get either a
     * filled form or an exception.
     */
    public static CertificateForm renewCertificateForm(CertificateInfo certInfo) {

        CertificateForm form = new CertificateForm(Type.RENEW);
        try {
            form.populate(certInfo);
        } catch (ConfigValueException ex) {
            throw new AppRuntimeException(ex.getMessage(), ex);
        }
        return form;
    }

    /**
     * The default branch cannot be reached with the three current types; a new type without a case
     * would get "certificate-form".
     */
    private String formTypeSectionId(Type formType) {

        switch (formType) {
            case CREATE:
                return "create-form";
            case RENEW:
                return "renew-form";
            case SIGN_CSR:
                return "sign-form";
            default:
                return "certificate-form";
        }
    }

    /**
     * Builds the same renew form as renewCertificateForm, with the section id fixed to
     * "renew-form".
     */
    public CertificateForm(CertificateInfo certInfo) {

        super("ca.cert.");

        String sectionId = "renew-form";
        section = newSection(sectionId);
        makeForm(section, Type.RENEW);
        init();

        try {
            populate(certInfo);
        } catch (ConfigValueException ex) {
            throw new AppRuntimeException(ex.getMessage(), ex);
        }
    }

    private void makeForm(ConfigSection cs, Type formType) {

        // Validation stops at the first failing field instead of collecting every error.
        cs.setExitValidationAfterFirstError(true);

        cs.addFieldSet("Certificate Parameters");

        // On renewal the alias identifies the certificate being renewed, so it is shown but cannot
        // be edited.
        if (formType == Type.RENEW) {
            cs.add("alias").setRequired().setReadOnly();
        } else {
            cs.add("alias").setRequired();
        }

        if (formType == Type.SIGN_CSR) {
            // The provider reports every file name as not existing; the editor accepts only .csr
            // files and uploads them without deferral.
            cs.add(CSR_FILE, new FileProvider() {

                @Override
                public boolean exists(ConfigSection section, String fileName) {

                    return false;
                }

            }).setEditorAttrs("{ \"deferred\":false , \"accept\": \".csr\"}");
        }

        // Each alternative name entry has a type (default DNS), a value, and an OID that is
        // required and shown only when the type is OTHER. The altSubject list is required, so at
        // least one entry must be given.
        ConfigSection altNameSubschema = new ConfigSection("altName");
        altNameSubschema.setNestedResourceKeys(true);
        altNameSubschema.add("type", "generalName.type", SubjectType.DNS);
        altNameSubschema.add("oid").setRequired().displayIf("type", new String[]{"OTHER"});
        altNameSubschema.add("value").setRequired();
        cs.add("altSubject", altNameSubschema, SubjectAlternativeName.class).setMultivalue().setRequired();

        cs.add("cn").setRequired();
        cs.addValidator(new StringLengthValidator("cn", 1, 64));

        // Validity is in years: default 10, and the IntValueValidator below limits it to 1..10.
        cs.add("validity", 10);

        ConfigValue keyType = cs.add("keyType", KeyAlgorithm.RSA);
        ConfigValue keySize = cs.add("keySize", RSAKeySize.RSA_2048);
        // Key algorithm and size can be chosen only when creating a key; renew and sign forms keep
        // them hidden. keySize is displayed only while keyType is RSA.
        if (formType != Type.CREATE) {
            keyType.setHidden();
            keySize.setHidden();
        } else {
            keySize.displayIf(keyType.getKey(), new String[]{KeyAlgorithm.RSA.name()});
        }

        cs.add("ou").setRequired();
        cs.addValidator(new StringLengthValidator("ou", 1, 64));

        cs.add("org").setRequired();
        cs.addValidator(new StringLengthValidator("org", 1, 64));

        cs.add("locality");
        cs.addValidator(new StringLengthValidator("locality", 0, 64));

        cs.add("state");
        cs.addValidator(new StringLengthValidator("state", 0, 64));

        cs.add("country", new ISOCountries());

        cs.add("postalCode");
        cs.addValidator(new StringLengthValidator("postalCode", 0, 40));

        cs.add("selfSigned", false);

        cs.addValidator(new IntValueValidator("validity", 1, 10));

        cs.add("keyUsage", KeyUsagePreset.TLS);

        // The individual flag fields appear only when the CUSTOM preset is selected.
        cs.addFieldSet("Key Usage Flags").displayIf("keyUsage", new String[]{KeyUsagePreset.CUSTOM.name()});

        // The default flags are digitalSignature, keyEncipherment, dataEncipherment and
        // keyAgreement, 0x80|0x20|0x10|8 = 184, the same mask as the TLS preset.
        cs.add("kuDigitalSignature", true).setNote("m:ca.cert.kuDigitalSignature.note");
        cs.add("kuNonRepudiation", false).setNote("m:ca.cert.kuNonRepudiation.note");
        cs.add("kuKeyEncipherment", true).setNote("m:ca.cert.kuKeyEncipherment.note");
        cs.add("kuDataEncipherment", true).setNote("m:ca.cert.kuDataEncipherment.note");
        cs.add("kuKeyAgreement", true).setNote("m:ca.cert.kuKeyAgreement.note");
        cs.add("kuKeyCertSign", false).setNote("m:ca.cert.kuKeyCertSign.note");
        cs.add("kuCRLSign", false).setNote("m:ca.cert.kuCRLSign.note");
        cs.add("kuEncipherOnly", false).setNote("m:ca.cert.kuEncipherOnly.note");
        cs.add("kuDecipherOnly", false).setNote("m:ca.cert.kuDecipherOnly.note");

        cs.addFieldSet("Certificate Authority");
        // The CA password has an empty default and is required, so the user must type it each
        // time.
        cs.add("password_ca", "").setRequired().setSecret();
    }

    /**
     * Copies a certificate into the fields. The keySize string is built to match the enum name
     * form, for example 2048 becomes "RSA_2048".
     */
    private void populate(CertificateInfo certInfo) throws ConfigValueFormatException, ConfigValueException {

        set("alias", certInfo.getAlias());

        set("cn", certInfo.getCn());

        set("ou", certInfo.getOu());

        set("org", certInfo.getOrg());

        set("locality", certInfo.getLocality());

        set("state", certInfo.getState());

        set("country", certInfo.getCountry());

        set("postalCode", certInfo.getPostalCode());

        set("keyType", certInfo.getKeyAlg());

        set("keySize", "RSA_" + Integer.toString(certInfo.getKeySize()));

        set("selfSigned", Boolean.toString(certInfo.isSelfSigned()));

        List<SubjectAlternativeName> altNames = certInfo.getAltNames();
        if (altNames.isEmpty()) {
            String subject = certInfo.getCn();
            if (subject == null) {
                subject = certInfo.getAlias();
            }
            if (subject == null) {
                subject = "missing";
            }

            if (Character.isDigit(subject.charAt(0))) {
                altNames.add(new SubjectAlternativeName(SubjectType.IP, subject));
            } else {
                altNames.add(new SubjectAlternativeName(SubjectType.DNS, subject));
            }
        }

        set("altSubject", Multivalue.make(altNames, ','));

        int keyUsage = certInfo.getKeyUsage();

        // Only exact masks map to a preset, checked in this order: 184 is TLS, 6 is CA, 0 is
        // KSAPI. Any other mask, such as 0xA0, becomes CUSTOM, and the flag fields below keep its
        // exact bits.
        if (isTLSKeyUsage(keyUsage)) {
            set("keyUsage", KeyUsagePreset.TLS);
        } else if (isCAKeyUsage(keyUsage)) {
            set("keyUsage", KeyUsagePreset.CA);
        } else if (isKSAPIKeyUsage(keyUsage)) {
            set("keyUsage", KeyUsagePreset.KSAPI);
        } else {
            set("keyUsage", KeyUsagePreset.CUSTOM);
        }

        // bit layout of the X.509 KeyUsage flags
        set("kuDigitalSignature", (keyUsage & 0x80) != 0);
        set("kuNonRepudiation", (keyUsage & 0x40) != 0);
        set("kuKeyEncipherment", (keyUsage & 0x20) != 0);
        set("kuDataEncipherment", (keyUsage & 0x10) != 0);
        set("kuKeyAgreement", (keyUsage & 8) != 0);
        set("kuKeyCertSign", (keyUsage & 4) != 0);
        set("kuCRLSign", (keyUsage & 2) != 0);
        set("kuEncipherOnly", (keyUsage & 1) != 0);
        set("kuDecipherOnly", (keyUsage & 0x8000) != 0);

    }

    private boolean isTLSKeyUsage(int keyUsage) {

        // digitalSignature | keyEncipherment | dataEncipherment | keyAgreement
        return keyUsage == 184;
    }

    /**
     * Matches only keyCertSign|cRLSign = 4|2; a CA mask with any extra bit is treated as custom.
     */
    private boolean isCAKeyUsage(int keyUsage) {

        // keyCertSign | cRLSign
        return keyUsage == 6;
    }

    /**
     * A mask with no bits set selects the KSAPI preset.
     */
    private boolean isKSAPIKeyUsage(int keyUsage) {

        return keyUsage == 0;
    }

    /**
     * Writes the form back into a certificate. The X.500 subject is built from the form's fields,
     * and validity comes from the validity field in years.
     */
    public void fill(CertificateInfo certInfo) {

        String subject = CertificateUtils.makeCertSubjectX500(this).toString();
        certInfo.setSubject(subject);

        certInfo.setValidityInYears(this.getInt("validity"), 600);

        certInfo.setSelfSigned(this.getBoolean("selfSigned"));

        fillKeyUsage(certInfo);

        // Existing alternative names are cleared first, so the certificate ends up with exactly
        // the form's list, or none if the list is null.
        certInfo.clearAltNames();
        // Reads the list from the first section, which is the one the constructor built.
        ConfigSection cs = getSections().get(0);
        List<SubjectAlternativeName> altNames = cs.getObjects("altSubject", SubjectAlternativeName.class);
        if (altNames != null) {
            for (SubjectAlternativeName san : altNames) {
                certInfo.addAltName(san);
            }
        }
    }

    public void fillKeyUsage(CertificateInfo certInfo) {

        KeyUsagePreset keyUsagePreset = this.getEnum("keyUsage", KeyUsagePreset.class);

        // Presets delegate to CertificateInfo's own setters. Only CUSTOM uses the mask assembled
        // from the flag fields.
        switch (keyUsagePreset) {
            case CA:
                certInfo.setCAKeyUsage();
                break;
            case CUSTOM:
                int keyUsage = getKeyUsage();
                certInfo.setKeyUsage(keyUsage);
                break;
            case KSAPI:
                certInfo.setKSAPIKeyUsage();
                break;
            case TLS:
                certInfo.setTLSKeyUsage();
                break;
            default:
                throw new RuntimeException("Unknown key usage preset!");
        }
    }

    /**
     * Rebuilds the key usage mask from the flag fields using the same bits populate decodes. With
     * the default flags the result is 184, which populate maps back to TLS.
     */
    public int getKeyUsage() {

        int keyUsage = 0;

        if (getBoolean("kuDigitalSignature")) {
            keyUsage |= 0x80;
        }

        if (getBoolean("kuNonRepudiation")) {
            keyUsage |= 0x40;
        }

        if (getBoolean("kuKeyEncipherment")) {
            keyUsage |= 0x20;
        }

        if (getBoolean("kuDataEncipherment")) {
            keyUsage |= 0x10;
        }

        if (getBoolean("kuKeyAgreement")) {
            keyUsage |= 8;
        }

        if (getBoolean("kuKeyCertSign")) {
            keyUsage |= 4;
        }

        if (getBoolean("kuCRLSign")) {
            keyUsage |= 2;
        }

        if (getBoolean("kuEncipherOnly")) {
            keyUsage |= 1;
        }

        if (getBoolean("kuDecipherOnly")) {
            // decipherOnly lies in the second byte (0x8000), not directly after encipherOnly (1).
            keyUsage |= 0x8000;
        }

        return keyUsage;
    }

    /**
     * Form for signing an uploaded CSR: the alias is editable, a .csr upload field is added, and
     * key type and size are hidden.
     */
    public static CertificateForm signCertificate() {

        CertificateForm form = new CertificateForm(Type.SIGN_CSR);
        return form;
    }
}
