/*
 * Imports a certificate together with a separately uploaded, password-protected private key file
 * under a new alias. upload parses the multipart body against the form from initForm and validates
 * it. It then rejects an existing alias, reads the certificate and the key, checks that they form
 * a key pair, and stores both. Plain form posts are refused, so data enters only through the
 * multipart handler. Failures are mapped to errors on the certificate or key field, and a
 * successful import is audited when certificate auditing is enabled.
 */
package cz.drabevex.sso.server.resources.cert;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.FileProvider;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.logging.audit.CertAuditRecord;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.CertificateUtils;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.server.resources.AbstractFormResource;
import cz.drabevex.utils.FileuploadFields;
import cz.drabevex.utils.FileuploadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateImportWithPrivateKeyResource extends AbstractFormResource {

    /**
     * These field names are shared by the form definition in initForm and the lookups in upload.
     */
    private static final String CER_FILE = "certificateFile";
    private static final String KEY_FILE = "privateKeyFile";
    private static final String KEY_PASSWORD = "privateKeyPassword";
    private static final String ALIAS = "alias";

    private static final Logger log = LoggerFactory.getLogger(CertificateImportWithPrivateKeyResource.class);

    private final CertificateService certService;
    private final AuditConfiguration auditConfig;

    public CertificateImportWithPrivateKeyResource() {
        this.certService = locator.getCertificateService();
        this.auditConfig = locator.getAuditConfiguration();
    }

    @Override
    protected Representation onFormReceived(Config form) {
        // Any non-multipart submission ends in an exception rather than a result.
        throw new UnsupportedOperationException("must submit multipart-from");
    }

    @Post("multipart-form")
    public Representation upload(Representation entity) throws AppException, ConfigValueException  {
        Config form = initForm();
        FileuploadFields data = FileuploadUtils.parse(form, entity);
        ConfigValues formData = new ConfigValues(form, data.getFields());

        // The values are taken from the raw parsed fields before validation; the same values are
        // then applied to the form and validated below.
        String alias = formData.get(ALIAS);
        String keyPassword = formData.get(KEY_PASSWORD);

        // The form is initialised again, filled with the submitted values and validated. A missing
        // alias, file or password therefore stops the request before the store is queried.
        form.init();
        form.set(getFormKey(form), formData, messages);
        form.validate();

        // The store id is read from the request attribute here and again when storing.
        if (certService.exists(getAttribute("storeId"), alias)) {
            throw new InvalidParamException(Localized.msg("m:err.cert.exists", alias), ALIAS);
        }

        FileItem cerFile = data.getFile(CER_FILE);
        FileItem keyFile = data.getFile(KEY_FILE);

        // Both uploads are opened in one try-with-resources and closed in reverse order on every
        // exit.
        try (InputStream cerIn = cerFile.getInputStream(); InputStream keyIn = keyFile.getInputStream()) {
            X509Certificate cert = CertificateUtils.loadX509Certificate(cerIn);
            // The key file is decrypted with the password submitted in the form.
            PrivateKey privateKey = CertificateUtils.loadPrivateKey(keyIn, keyPassword.toCharArray());

            // The pairing check comes before storing, so a key that belongs to a different
            // certificate is never written.
            if (!CertificateUtils.isKeyPair(cert.getPublicKey(), privateKey)) {
                throw new ConfigValueFormatException(KEY_FILE, "Private key doesn't match certificate!");
            }

            certService.store(getAttribute("storeId"), alias, cert, privateKey);
            if (auditConfig.isAuditCertsEnabled()) {
                AuditLog.log(new CertAuditRecord(getRequestIP(), getRequestUser().getDn(), CertAuditRecord.Action.IMPORTED_PRIVATE, alias, "imported certificate with private key"));
            }

        } catch (CertificateException e) {
            throw new ConfigValueFormatException(CER_FILE, "Failed to read certificate!");
        } catch (IOException e) {
            throw new ConfigValueFormatException(KEY_FILE, "Failed to read private key (invalid password?)!");
        } catch (InvalidKeyException e) {
            throw new ConfigValueFormatException(KEY_FILE,"Decrypt failed - no (JCE) Unlimited Strength Jurisdiction Policy Files installed!");
        }

        return jsonResult();
    }

    @Override
    protected Config onFormRequested(Map<String, Object> data) {
        return initForm();
    }

    protected Config initForm() {
        Config formDef = new Config("ca.cert.");

        ConfigSection cs = formDef.newSection("import-certwithkey-form");
        cs.setExitValidationAfterFirstError(true);
        cs.add(ALIAS).setRequired();
        cs.add(CER_FILE, new FileProvider() {
            @Override
            public boolean exists(ConfigSection cs, String fileName) {
                return false; // no previously uploaded files
            }
        }).setEditorAttrs("{ \"deferred\":false }");
        cs.add(KEY_FILE, new FileProvider() {
            @Override
            public boolean exists(ConfigSection cs, String fileName) {
                return false; // no previously uploaded files
            }
        }).setEditorAttrs("{ \"deferred\":false }");
        // The empty default still counts as missing for a required field, so a key password must
        // be supplied; the field is also marked secret.
        cs.add(KEY_PASSWORD,"").setRequired().setSecret();

        formDef.init();
        return formDef;
    }
}
