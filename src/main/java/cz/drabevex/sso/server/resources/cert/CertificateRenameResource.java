/*
 * Renames a certificate entry in the store named by the storeId request attribute. The current
 * alias comes from the request and the new alias from the submitted form. Before renaming, it
 * refuses an alias still referenced by a TreeSelect certificate value in the configuration, and a
 * new name that is already taken. CA entries are renamed with the password from the form, which
 * initForm adds only for them. A successful rename is audited when certificate auditing is
 * enabled.
 */
package cz.drabevex.sso.server.resources.cert;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.logging.audit.CertAuditRecord;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.config.ConfigRef;
import cz.drabevex.sso.config.ConfigUtils;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.AppRuntimeException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.server.resources.AbstractFormResource;

import java.util.Map;

import org.restlet.representation.Representation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateRenameResource extends AbstractFormResource {

    private static final Logger log = LoggerFactory.getLogger(CertificateRenameResource.class);

    private static final String ALIAS = "alias";

    private static final String PASSWORD_CA = "password_ca";

    private final CertificateService certService;

    private final Config config;

    private final AuditConfiguration auditConfig;

    public CertificateRenameResource() {
        this.certService = locator.getCertificateService();
        this.config = locator.getConfig();
        this.auditConfig = locator.getAuditConfiguration();
    }

    @Override
    protected Representation onFormReceived(Config form) {

        String storeId = RequestUtils.getStringAttribute(getRequest(), "storeId", null);
        String alias = RequestUtils.getStringAttribute(getRequest(), "alias", null);
        // The form's alias field holds the new name; initForm prefilled it with the current one.
        // Submitting it unchanged fails the exists check below, because the old entry still exists
        // under that name.
        String newAlias = form.get(ALIAS);

        try {
            // Only the first configuration reference found is reported, with its section title and
            // value label in the message.
            ConfigRef ref = ConfigUtils.getFirstReference(config, "TreeSelect", "certificate", alias);
            if (ref != null) {
                throw new InvalidParamException(Localized.msg("m:err.cert.rename.inuse", ref.getSection().getTitle(), ref.getValue().getLabel(), alias), ALIAS);
            }
            if (certService.exists(storeId, newAlias)) {
                throw new InvalidParamException(Localized.msg("m:err.cert.exists", newAlias), ALIAS);
            }

            // A CA entry is renamed with the submitted password_ca value; other entries need no
            // password.
            if (certService.isCaCert(storeId, alias)) {
                char[] caPassword = form.get(PASSWORD_CA).toCharArray();
                certService.rename(storeId, alias, newAlias, caPassword);
            } else {
                certService.rename(storeId, alias, newAlias);
            }

            if (auditConfig.isAuditCertsEnabled()) {
                // The audit record names the old alias, not the new one.
                AuditLog.log(new CertAuditRecord(getRequestIP(), getRequestUser().getDn(), CertAuditRecord.Action.RENAMED, alias, "renamed certificate"));
            }

        } catch (AppException e) {
            // onFormReceived declares no checked exceptions, so these validation errors are
            // rethrown wrapped in the unchecked AppRuntimeException.
            throw new AppRuntimeException(e);
        }

        return jsonResult();
    }

    @Override
    protected Config onFormRequested(Map<String, Object> data) {
        return initForm();
    }

    protected Config initForm() {
        Config formDef = new Config("ca.cert.");

        String storeId = RequestUtils.getStringAttribute(getRequest(), "storeId", null);
        String alias = RequestUtils.getStringAttribute(getRequest(), "alias", null);

        ConfigSection cs = formDef.newSection("rename-cer-form");
        cs.setExitValidationAfterFirstError(true);
        // The field is prefilled with the current alias, so the user edits the existing name
        // rather than typing it from scratch.
        cs.add(ALIAS, alias).setRequired();

        // The CA password field is added under the same condition that onFormReceived uses to
        // choose the password-taking rename.
        if (certService.isCaCert(storeId, alias)) {
            cs.add(PASSWORD_CA, "").setRequired().setSecret();
        }

        formDef.init();

        return formDef;
    }
}
