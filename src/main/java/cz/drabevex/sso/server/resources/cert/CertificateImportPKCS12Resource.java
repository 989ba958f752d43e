/*
 * Imports a PKCS#12 bundle from a multipart upload. Its certificate, private key and chain are
 * stored under a new alias in the store named by the storeId request attribute. upload rebuilds
 * the form from initForm so the parser can map the uploaded parts onto the expected fields, reads
 * the alias and password, and rejects an alias that already exists. It then decodes the bundle
 * with the password and passes its three parts to the certificate service. Load failures become
 * field-level format errors, and a successful import is written to the audit log when certificate
 * auditing is enabled.
 */
package cz.drabevex.sso.server.resources.cert;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.FileProvider;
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
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateImportPKCS12Resource extends AbstractFormResource {

    /**
     * These names are used both to define the fields in initForm and to read the values in upload,
     * so renaming one means changing both places.
     */
    private static final String PKCS12_PASSWORD = "pkcs12Password";
    private static final String PKCS12_FILE = "pkcs12File";
    private static final String ALIAS = "alias";

    private static final Logger log = LoggerFactory.getLogger(CertificateImportPKCS12Resource.class);

    /**
     * Both services are taken from the locator once, when the resource instance is constructed.
     */
    private final CertificateService certService;
    private final AuditConfiguration auditConfig;

    public CertificateImportPKCS12Resource() {
        this.certService = locator.getCertificateService();
        this.auditConfig = locator.getAuditConfiguration();
    }

    @Override
    protected Representation onFormReceived(Config form) {
        // A non-multipart submission does no work and just returns the JSON result; the actual
        // import happens only in upload.
        return jsonResult();
    }

    @Post("multipart-form")
    public Representation upload(Representation entity) throws ConfigValueFormatException, ConfigValueMissingException, AppException {
        // The same definition that onFormRequested serves is rebuilt here, so the parser sees the
        // fields the client was given.
        Config form = initForm();
        FileuploadFields data = FileuploadUtils.parse(form, entity);
        ConfigValues formData = new ConfigValues(form, data.getFields());

        String alias = formData.get(ALIAS);
        String pkcs12Password = formData.get(PKCS12_PASSWORD);

        // The duplicate check runs before the file is opened, so an existing alias is reported on
        // the alias field without decoding the bundle.
        if (certService.exists(getAttribute("storeId"), alias)) {
            throw new InvalidParamException(Localized.msg("m:err.cert.exists", alias), ALIAS);
        }

        FileItem pkcs12File = data.getFile(PKCS12_FILE);

        // The upload stream is closed by try-with-resources whether loading and storing succeed or
        // throw.
        try (InputStream pkcs12In = pkcs12File.getInputStream()) {
            CertificateWithPrivateKey pkcs12 = CertificateUtils.loadPKCS12(pkcs12In, pkcs12Password.toCharArray());
            certService.store(getAttribute("storeId"), alias, pkcs12.getCertificate(), pkcs12.getPrivateKey(), pkcs12.getChain());
            if (auditConfig.isAuditCertsEnabled()) {
                AuditLog.log(new CertAuditRecord(getRequestIP(), getRequestUser().getDn(), CertAuditRecord.Action.IMPORTED_PRIVATE, alias, "imported PKCS#12"));
            }
        } catch (UnrecoverableKeyException e) {
            throw new ConfigValueFormatException(PKCS12_PASSWORD, "Invalid Password!");
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new ConfigValueFormatException(PKCS12_FILE, "Invalid PKCS#12 file or password!");
        }

        return jsonResult();
    }

    @Override
    protected Config onFormRequested(Map<String, Object> data) {
        return initForm();
    }

    protected Config initForm() {
        Config formDef = new Config("ca.cert.");

        ConfigSection cs = formDef.newSection("import-pkcs12-form");
        // Validation stops at the first invalid field.
        cs.setExitValidationAfterFirstError(true);
        cs.add(ALIAS).setRequired();
        cs.add(PKCS12_FILE, new FileProvider() {
            @Override
            public boolean exists(ConfigSection cs, String fileName) {
                return false; // no previously uploaded files
            }
        }).setEditorAttrs("{ \"deferred\":false }");
        // The empty default still counts as missing for a required field, so a password must be
        // entered; the field is also marked secret.
        cs.add(PKCS12_PASSWORD, "").setRequired().setSecret();

        formDef.init();
        return formDef;
    }
}
