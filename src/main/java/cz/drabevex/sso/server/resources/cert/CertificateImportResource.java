/*
 * Imports a single X.509 certificate, either under a new alias or as the replacement certificate
 * for an existing private key entry. A blank or missing alias request attribute selects the
 * new-entry path, where the alias comes from the form. Otherwise the alias comes from the request,
 * and the uploaded certificate must pair with the key already stored under it. initForm builds a
 * different section for each path and adds a CA password field when the existing entry is a CA
 * certificate. upload rebuilds that same form, so parsing and validation see the same fields the
 * client got. Replacing the certificate of a key entry is audited and may raise a restart alert.
 */
package cz.drabevex.sso.server.resources.cert;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.FileProvider;
import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.logging.audit.CertAuditRecord;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.CertificateUtils;
import cz.drabevex.sso.cert.CertificateWithPrivateKey;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.server.resources.AbstractFormResource;
import cz.drabevex.utils.FileuploadFields;
import cz.drabevex.utils.FileuploadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateImportResource extends AbstractFormResource {

    private static final Logger log = LoggerFactory.getLogger(CertificateImportResource.class);

    private static final String CER_FILE = "certificateFile";
    private static final String ALIAS = "alias";
    private static final String PASSWORD_CA = "password_ca";

    private final CertificateService certService;
    private final AuditConfiguration auditConfig;

    public CertificateImportResource() {
        this.certService = locator.getCertificateService();
        this.auditConfig = locator.getAuditConfiguration();
    }

    @Override
    protected Representation onFormReceived(Config form) {
        return jsonResult();
    }

    @Post("multipart-form")
    public Representation upload(Representation entity) throws AppException, ConfigValueException {

        String storeId = RequestUtils.getStringAttribute(getRequest(), "storeId", null);
        String alias = RequestUtils.getStringAttribute(getRequest(), "alias", null);
        // A non-blank alias attribute means an update of an existing entry. For example, alias
        // "web" selects the update path, while null or "  " selects a new import.
        boolean isNew = StringUtils.isBlank(alias);

        Config form = initForm(isNew);
        FileuploadFields data = FileuploadUtils.parse(form, entity);
        ConfigValues formData = new ConfigValues(form, data.getFields());

        //
        //validate form param values
        //
        form.init();
        // The parsed values are applied to the freshly initialised form and validated before any
        // store access, so required-field errors surface first.
        form.set(getFormKey(form), formData, messages);
        form.validate();

        //
        //more validations & logic
        //

        if (isNew) {
            // On a new import the alias comes from the form field, and only then is it checked for
            // collisions.
            alias = formData.get(ALIAS);
            if (certService.exists(storeId, alias)) {
                throw new InvalidParamException(Localized.msg("m:err.cert.exists", alias), ALIAS);
            }
        }

        FileItem cerFile = data.getFile(CER_FILE);

        try {
            // The certificate is parsed and its stream closed before any store work, so a parse
            // failure leaves the store unchanged.
            X509Certificate cert;
            try (InputStream cerIn = cerFile.getInputStream()) {
                cert = CertificateUtils.loadX509Certificate(cerIn);
            }

            if (!isNew) {
                try {
                    CertificateWithPrivateKey existing;

                    // For a CA entry, the key is read with the form's password_ca value; initForm
                    // adds that field only for CA entries in update mode.
                    if (certService.isCaCert(storeId, alias)) {
                        char[] caPassword = formData.get(PASSWORD_CA).toCharArray();
                        existing = certService.getCertificateWithPrivateKey(storeId, alias, caPassword);
                    } else {
                        existing = certService.getCertificateWithPrivateKey(storeId, alias);
                    }

                    // A certificate replaces the stored one only if its public key pairs with the
                    // existing private key. The check runs before storing, so a mismatch writes
                    // nothing.
                    if (!CertificateUtils.isKeyPair(cert.getPublicKey(), existing.getPrivateKey())) {
                        throw new InvalidParamException("Certificate public key doesn't match existing private key entry!", CER_FILE);
                    }

                    if (certService.isCaCert(storeId, alias)) {
                        char[] password_ca = formData.get(PASSWORD_CA).toCharArray();
                        // The existing private key is stored back with the new certificate,
                        // passing null for the chain and the CA password.
                        certService.store(storeId, alias, cert, existing.getPrivateKey(), null, password_ca);
                    } else {
                        certService.store(storeId, alias, cert, existing.getPrivateKey());
                    }

                    if (auditConfig.isAuditCertsEnabled()) {
                        AuditLog.log(new CertAuditRecord(getRequestIP(), getRequestUser().getDn(), CertAuditRecord.Action.IMPORTED_CERT, alias, "imported certificate"));
                    }

                    // After the entry is rewritten, the alias, configuration and startup message
                    // list are handed over so a restart alert can be raised if needed.
                    CertificateResourceUtils.alertIfRestartIsNeeded(alias, locator.getConfig(), locator.getApplication().getAlertService().getStartupMessages());

                } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
                    throw new ConfigValueFormatException(CER_FILE, "Failed to import certificate (" + e.getMessage() + ")!");
                }
            } else {
                // A new entry holds only the certificate, with no private key.
                certService.store(storeId, alias, cert);
            }

        } catch (CertificateException | IOException e) {
            throw new ConfigValueFormatException(CER_FILE, "Failed to read certificate!");
        }

        return jsonResult();
    }

    @Override
    protected Config onFormRequested(Map<String, Object> data) {
        // The same blank-alias test used by upload picks which form variant is served.
        return initForm(StringUtils.isBlank(getAttribute("alias")));
    }

    protected Config initForm(boolean isNew) {
        Config formDef = new Config("ca.cert.");

        String storeId = RequestUtils.getStringAttribute(getRequest(), "storeId", null);
        String alias = null;
        ConfigSection cs;

        if (isNew) {
            //creating new certificate - must specify alias
            cs = formDef.newSection("import-cer-form");
        } else {
            //updating existing certificate - alias is taken from the request
            alias = RequestUtils.getStringAttribute(getRequest(), "alias", null);
            cs = formDef.newSection("update-cer-form");
        }
        cs.setExitValidationAfterFirstError(true);

        if (isNew) {
            cs.add(ALIAS).setRequired();
        } else {
            // In update mode the alias is prefilled from the request and is read-only, so the
            // target entry can't be changed from the form.
            cs.add(ALIAS, alias).setRequired().setReadOnly();
        }

        cs.add(CER_FILE, new FileProvider() {
            @Override
            public boolean exists(ConfigSection cs, String fileName) {
                return false; // no previously uploaded files
            }
        }).setEditorAttrs("{ \"deferred\":false }");

        if (!isNew) {
            // This mirrors the condition under which upload reads password_ca, so the field is
            // present exactly when the CA path needs it.
            if (certService.isCaCert(storeId, alias)) {
                cs.add(PASSWORD_CA, "").setRequired().setSecret();
            }
        }

        formDef.init();

        return formDef;
    }
}
