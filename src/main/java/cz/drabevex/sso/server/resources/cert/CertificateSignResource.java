/*
 * Accepts a multipart upload containing a certificate signing request, signs it with the
 * certificate service's CA and stores the issued certificate under an alias in a store. `upload`
 * builds the sign-certificate form and parses the multipart body against it. It reads the form
 * values through `parseForm` and rejects an alias that already exists. It then parses the CSR
 * file, signs it with the supplied CA password, stores the result and writes an audit record when
 * certificate auditing is on. The outcome goes back as JSON through the inherited `result` map and
 * `jsonResult`.
 */
package cz.drabevex.sso.server.resources.cert;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.logging.audit.CertAuditRecord;
import cz.drabevex.sso.cert.CertificateInfo;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.CertificateUtils;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.server.forms.CertificateForm;
import cz.drabevex.sso.server.resources.AbstractFormResource;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.utils.FileuploadFields;
import cz.drabevex.utils.FileuploadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.bouncycastle.operator.OperatorCreationException;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateSignResource extends AbstractFormResource {

    private static final Logger log = LoggerFactory.getLogger(CertificateSignResource.class);

    /**
     * Names of the multipart parts and form values this resource reads.
     */
    private final static String CSR_FILE = "csrFile";
    private final static String ALIAS = "alias";
    private final static String PASSWORD_CA = "password_ca";
    private static final String FORM_PART_NAME = "_form_json";

    /**
     * One service instance is used for the existence check, for CA access and for storing the
     * certificate.
     */
    private final CertificateService certService = KeyShieldServiceLocator.getInstance().getCertificateService();
    private final AuditConfiguration auditConfig = locator.getAuditConfiguration();

    /**
     * Ignores the received form and only returns the current JSON result.
     */
    @Override
    protected Representation onFormReceived(Config form) {
        return jsonResult();
    }

    @Post("multipart-form")
    public Representation upload(Representation entity) throws AppException, ConfigValueException, IOException {
        String storeId = RequestUtils.getStringAttribute(getRequest(), "storeId", null);
        String alias = RequestUtils.getStringAttribute(getRequest(), "alias", null);
        CertificateForm form = initForm();
        FileuploadFields data = FileuploadUtils.parse(form, entity);

        ConfigValues formData = parseForm(form, data);
        alias = formData.get(ALIAS);

        // Runs before the CSR is read, so a duplicate alias fails on the alias field and nothing
        // is signed or overwritten.
        if (certService.exists(storeId, alias)) {
            throw new InvalidParamException(Localized.msg("m:err.cert.exists",alias), ALIAS);
        }

        FileItem cerFile = data.getFile(CSR_FILE);
        try {
            CertificateInfo certInfo;
            // Try-with-resources closes the uploaded stream even when parsing throws.
            try (InputStream csrStream = cerFile.getInputStream()) {
                certInfo = CertificateUtils.parseCSR(alias, csrStream);
            }
            form.fill(certInfo);

            char[] caPassword = formData.get(PASSWORD_CA).toCharArray();
            X509Certificate cert = certService.getCA().createCertificate(certInfo, caPassword);
            // The certificate is stored only after signing succeeds, so a signing failure leaves
            // the store unchanged.
            certService.store(storeId, alias, cert);

		// The audit record is written only after storing succeeds.
		if (auditConfig.isAuditCertsEnabled()) {
		    AuditLog.log(new CertAuditRecord(getRequestIP(), getRequestUser().getDn(), CertAuditRecord.Action.SIGNED, alias, "signed CSR"));
		}

            result.put(ALIAS, certInfo.getAlias());
        } catch (IOException | InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw new ConfigValueFormatException("certificateFile", "Failed to read CSR!");
        } catch (UnrecoverableKeyException e) {
            throw new InvalidParamException("Invalid password!", PASSWORD_CA);
        } catch (NoSuchProviderException | OperatorCreationException | CertificateException e) {
            throw new AppException("Failed to sign CSR (" + e.getMessage() + ")!", e);
        }
        return jsonResult();
    }

    /**
     * Parse form
     * @param form - Config form
     * @param data - FileuploadFields
     * @return - ConfigValues
     * @throws cz.drabevex.libs.config.ConfigValueFormatException - vyjimka pri nevalidni hodnote v konfiguraci
     * @throws cz.drabevex.libs.config.ConfigValueException - vyjimka pri hodnote v konfiguraci
     * @throws java.io.IOException - vyjimka pri ctecni chybe
     */
    public ConfigValues parseForm(CertificateForm form, FileuploadFields data) throws ConfigValueFormatException, ConfigValueException, IOException {
        // Form values come from the first source present: the uploaded "_json_content" part, then
        // the "_form_json" text field, then the plain multipart fields. If both JSON parts are
        // sent, only the uploaded file is used.
        String formJson = (String) data.getFields().get(FORM_PART_NAME);
        FileItem jsonContent=data.getFile("_json_content");
        ConfigValues formData;
        if(jsonContent!=null){
            try(InputStream is=jsonContent.getInputStream()) {
                formData = new ConfigValues(form, JsonUtils.parseObjectValue(is));
            }
        } else if (formJson!=null) {
            formData = new ConfigValues(form, JsonUtils.parseObjectValue(formJson));
        } else {
            formData = new ConfigValues(form, data.getFields());
        }
        // The parsed values are applied only to the form's first section, with the inherited
        // `messages` passed along.
        ConfigSection cs=form.getSections().get(0);
        cs.set(formData,messages);
        return formData;
    }

    @Override
    protected Config onFormRequested(Map<String, Object> data) {
        // Builds a new sign-certificate definition on each request, the same kind of form
        // `initForm` supplies for parsing uploads.
        return CertificateForm.signCertificate();
    }

    protected CertificateForm initForm(){
        CertificateForm formDef = CertificateForm.signCertificate();
        return formDef;
    }
}
