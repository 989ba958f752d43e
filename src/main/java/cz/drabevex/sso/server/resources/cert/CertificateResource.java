/*
 * Exposes a single certificate entry as a REST resource. GET returns the certificate details and
 * its chain for the store and alias in the URL, and DELETE removes the entry. Deletion is refused
 * for a CA certificate or an alias still referenced in configuration. Otherwise the deletion is
 * audited and confirmed with a success message.
 */
package cz.drabevex.sso.server.resources.cert;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.logging.audit.CertAuditRecord;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.config.ConfigRef;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.server.resources.APIResourceBase;

import org.restlet.Request;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;

public class CertificateResource extends APIResourceBase {

    private final CertificateService certService;
    private final Config config;
    private final AuditConfiguration auditConfig;

    public CertificateResource() {
        this.certService = locator.getCertificateService();
        this.config = locator.getConfig();
        this.auditConfig = locator.getAuditConfiguration();
    }

    @Get
    public Representation getCertificate() throws InvalidParamException {
        // The URL attributes are percent-decoded so aliases that contain escaped characters match
        // the stored name.
        String storeId = Reference.decode(getAttribute("storeId"));
        String alias = Reference.decode(getAttribute("alias"));
        // The certificate details and its chain are put into the result under "certificate" and
        // "chain" and returned by jsonResult.
        result.put("certificate", certService.getCertificateInfo(storeId, alias));
        result.put("chain", certService.getCertificateChainInfo(storeId, alias));
        return jsonResult();
    }

    @Delete
    public Representation deleteCertificate() throws InvalidParamException, AppException {

        Request req = getRequest();
        String storeId = RequestUtils.getStringAttribute(req, "storeId", null);
        String alias = RequestUtils.getStringAttribute(req, "alias", null);

        // The CA check runs first, so a CA certificate is refused even when no configuration
        // refers to it.
        if (certService.isCaCert(storeId, alias)) {
            throw new InvalidParamException("alias");  //do not allow deleting the CA certificate
        }

        // A referenced certificate is kept, and the error names the section and field that use it
        // so the reference can be removed first.
        ConfigRef ref = CertificateResourceUtils.getConfigRef(config, alias);
        if (ref != null) {
            throw new InvalidParamException(Localized.msg("m:err.cert.delete.inuse", ref.getSection().getTitle(), ref.getValue().getLabel(), alias), "alias");
        }
        certService.delete(storeId, alias);

        if (auditConfig.isAuditCertsEnabled()) {
            AuditLog.log(new CertAuditRecord(getRequestIP(), getRequestUser().getDn(), CertAuditRecord.Action.DELETED, alias, "deleted certificate"));
        }

        messages.addSuccess(Localized.msg("m:ca.cert.deleted.msg", alias));
        return jsonResult();
    }
}
