/*
 * Handles the POST of the SAML login form for both SP-initiated requests (a SAMLRequest parameter)
 * and IdP-initiated ones (only an SPID). The user is authenticated either through a client
 * certificate that verifies against the authentication CA, whose subject alternative names give
 * the connector and user, or through a username and password checked by the chosen directory
 * connector. On success, a UserInfo is built from the connector's attributes and SAMLRequestUtils
 * turns it into the assertion response. Authentication errors re-render the login page with the
 * error message. Earlier failures send a SAML failure response to the service provider, or a 500
 * when no request was parsed. The logging context is set for the request and always reset in
 * finally.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.freemarker.CompositeTemplateModel;
import cz.drabevex.libs.restlet.PageModelProvider;
import cz.drabevex.libs.util.Base64;
import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.logging.audit.SamlAuthAuditRecord;
import cz.drabevex.sso.cert.CertificateInfo;
import cz.drabevex.sso.cert.CertificateVerificationException;
import cz.drabevex.sso.cert.CertificateVerifier;
import cz.drabevex.sso.cert.SubjectAlternativeName;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.saml.SAMLAuthRequest;
import cz.drabevex.sso.saml.SAMLService;
import cz.drabevex.sso.saml.SAMLServiceProviderProfile;
import cz.drabevex.sso.services.AuthCertService;
import cz.drabevex.sso.services.AuthMethod;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.DirectoryConnectorService;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.auth.impl.LDAPAuthResult;
import cz.drabevex.sso.services.auth.impl.ManualAuthMethod;
import cz.drabevex.sso.services.impl.AuthCertInfo;

import freemarker.template.Template;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.freemarker.TemplateRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Post;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLLoginResource extends APIResource {

    private static final Logger log = LoggerFactory.getLogger(SAMLLoginResource.class);

    private final SAMLService samlService = locator.getSamlService();

    private final AuditConfiguration auditConfig = locator.getAuditConfiguration();

    @Post
    public Representation login(Representation entity) {
        Form form = new Form(entity);
        SAMLAuthRequest req = null;
        SAMLServiceProviderProfile spp = null;
        String spId = form.getFirstValue("SPID");
        String samlReqStr = form.getFirstValue("SAMLRequest");
        String relayState = form.getFirstValue("RelayState", "");

        try {
            setLoggingContext("saml");

            // At least one of SPID or SAMLRequest is required. When both are present, the
            // SAMLRequest is used for the request, and the SPID only preselects the profile.
            if (spId == null && StringUtils.isBlank(samlReqStr)) {
                throw new Exception("BAD Login Request - missing SAMLRequest data.");
            }

            if (spId != null) {
                spp = samlService.getServiceProviderProfile(spId);
            }

            if (StringUtils.isNotBlank(samlReqStr)) {
                req = SAMLAuthRequest.parseURIRequest(samlReqStr);
            } else {
                req = SAMLAuthRequest.idpInitiated(spp);
            }

            // Any exception inside this block, including certificate parse errors, unknown
            // connectors and failed credentials, goes back to the user as the login page with the
            // exception message. Only failures before this point reach the outer handler.
            try {
                String connectorId = form.getFirstValue("connectorId");
                String username = form.getFirstValue("username");
                String password = form.getFirstValue("password");
                String authCertBase64 = form.getFirstValue("authCert");

                LDAPAuthResult authResult = new LDAPAuthResult();

                X509Certificate authCert = null;

                if (!StringUtils.isBlank(authCertBase64)) {
                    authCert = tryParseCertificate(authCertBase64);
                }

                DirectoryConnector connector = null;
                // The certificate path is taken only when the certificate parses and verifies. A
                // certificate that parses but fails verification falls through to the username and
                // password path.
                if (authCert != null && isValidAPICert(authCert)) {
                    log.debug("received valid user authentication certificate => authenticate SAML");

                    UniqueUserId userId = parseUserId(authCert);

                    connector = getConnector(userId.connectorId);

                    // In the certificate path, the connector named in the certificate must still
                    // have Manual authentication enabled. Authentication is then done by user ID
                    // alone, requesting the connector's user-ID attribute.
                    ManualAuthMethod manualAuth = (ManualAuthMethod) connector.getAuthMethod("Manual");
                    if (manualAuth == null || !manualAuth.isEnabled()) {
                        throw new Exception("Misconfigured authentication connector '" + userId.connectorId + "' - login not possible (manual authentication not enabled)!");
                    }

                    List<String> authAttributes = new ArrayList<>();
                    authAttributes.add(connector.getUserIdAttribute());

                    connector.uidAuth(userId.userId, authAttributes, authResult);
                } else {
                    if (StringUtils.isBlank(connectorId)) {
                        throw new Exception("m:saml.auth.noconnector");
                    } else {
                        connector = getConnector(connectorId);
                        AuthMethod manualAuth = connector.getAuthMethod("Manual");
                        if (manualAuth == null || !manualAuth.isEnabled()) {
                            throw new Exception("Misconfigured authentication connector '" + connectorId + "' - login not possible (manual authentication not enabled)!");
                        }
                    }

                    if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
                        throw new Exception("m:saml.auth.nocredentials");
                    }

                    connector.authUser(username, password, authResult);
                }

                // For SP-initiated requests without an SPID, the profile is resolved from the
                // request's entity ID. The audit record below needs it either way.
                if (authResult.isSuccess()) {
                    if(spp == null)
                    {
                        spp = samlService.getServiceProviderProfileByEntityId(req.getEntityId());
                    }

                    Map<String, Object> attributes = authResult.getAttributes();
                    UserInfo user = new UserInfo((String) null);
                    user.setAttributes(attributes);

                    // The screen name is the user-ID attribute value when the connector returned
                    // one. Otherwise it is the submitted username, which is empty in the
                    // certificate path.
                    String uid = user.getFirstValue(connector.getUserIdAttribute());
                    if (StringUtils.isNotBlank(uid)) {
                        user.setScreenName(uid);
                    } else {
                        user.setScreenName(username);
                    }
                    user.setDn(authResult.getUserDn());

                    // The last argument is true only when the request came from the service
                    // provider rather than being IdP-initiated.
                    Representation ret = SAMLRequestUtils.authAssertion(samlService, req, relayState, user, StringUtils.isNotBlank(samlReqStr));

                    if (auditConfig.isAuditSamlEnabled()) {
                        AuditLog.log(new SamlAuthAuditRecord(getRequestIP(), user.getFDN(), spp.getId()));
                    }
                    return ret;
                } else {
                    throw new Exception("m:saml.auth.failed");
                }
            } catch (Exception e) {
                log.debug("error creating SAML assertion", e);
                return loginPage(form, samlService, req, getRequest(), getResponse(), e.getMessage());
            }
        } catch (Exception e) {
            String errorMsg = "Error processing SAML request: " + e.getMessage();
            log.error(errorMsg, e);
            // A failure response goes to the service provider only if the SAML request was parsed.
            // If building that response fails too, its message replaces the original one in the
            // 500 error.
            if (req != null) {
                try {
                    return SAMLRequestUtils.failedResponse(samlService, req, relayState, e.getMessage());
                } catch (Exception e2) {
                    errorMsg = e2.getMessage();
                }
            }
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, errorMsg);
        } finally {
            resetLoggingContext();
        }
    }

    /**
     * Holds the connector ID and user ID read from a certificate. Either field stays null if the
     * certificate lacks the matching name.
     */
    static class UniqueUserId {

        public String connectorId;
        public String userId;
    }

    /**
     * Only OTHER-type subject alternative names are examined. The name under the DS_OID_UID object
     * identifier becomes the connector ID, and the one under DS_OID_CN becomes the user ID. If an
     * identifier repeats, the last occurrence wins.
     */
    private UniqueUserId parseUserId(X509Certificate authCert) {
        UniqueUserId ret = new UniqueUserId();
        CertificateInfo info = new CertificateInfo("authCert", authCert, false);

        for (SubjectAlternativeName san : info.getAltNames()) {
            switch (san.getType()) {
                case "OTHER":
                    if (AuthCertInfo.DS_OID_UID.equals(san.oidAsASN1())) {
                        ret.connectorId = san.getValue();
                    } else if (AuthCertInfo.DS_OID_CN.equals(san.oidAsASN1())) {
                        ret.userId = san.getValue();
                    }
                    break;
            }
        }
        return ret;
    }

    /**
     * Verification failures of any of the three caught kinds are logged at debug level and
     * reported as false, so the caller falls back to password login instead of failing.
     */
    private boolean isValidAPICert(X509Certificate authCert) {
        AuthCertService authCertService = locator.getAuthCertService();
        try {
            CertificateVerifier.verify(authCert, authCertService.getCACertificate());
        } catch (CertificateVerificationException | GeneralSecurityException | InvalidParamException e) {
            log.debug("failed to verify user authentication certificate: " + e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Decodes the Base64 form value and reads one X.509 certificate. Malformed data throws
     * CertificateException, which the login flow turns into the login page with an error.
     */
    private X509Certificate tryParseCertificate(String authCertBase64) throws CertificateException {
        byte[] certData = Base64.decode(authCertBase64);
        InputStream is1 = new ByteArrayInputStream(certData);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate authCert = (X509Certificate) cf.generateCertificate(is1);
        return authCert;
    }

    /**
     * A missing connector becomes an exception with a readable message. Inside login, this shows
     * the login page instead of an internal error.
     */
    private DirectoryConnector getConnector(String connectorId) throws Exception {
        DirectoryConnectorService authService = locator.getLDAPService().getConnectorService();
        DirectoryConnector connector = authService.getConnector(connectorId);
        if (connector == null) {
            throw new Exception("Invalid authentication connector '" + connectorId + "' - login not possible!");
        }
        return connector;
    }

    /**
     * Renders the login template of the service provider that matches the request's entity ID,
     * echoing the submitted form values back so the user can retry. Only IOException is caught,
     * and it yields a plain-text error body; any other exception reaches the caller.
     */
    public static Representation loginPage(Form form, SAMLService samlService, SAMLAuthRequest req, Request request, Response response, String errorMessage) {
        KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
        Representation ret = null;

        try {
            String connectorId = form.getFirstValue("connectorId", "");
            String username = form.getFirstValue("username", "");
            String password = form.getFirstValue("password", "");
            String spId = form.getFirstValue("SPID", "");
            String samlReqStr = form.getFirstValue("SAMLRequest", "");
            String relayState = form.getFirstValue("RelayState", "");

            CompositeTemplateModel pageModel = new CompositeTemplateModel(locator.getApplication());

            new PageModelProvider(".ftl", "", locator.getLocaleProvider()).provide(request, response, pageModel.getModel());

            pageModel.put("connectorId", connectorId);

            DirectoryConnectorService authService = locator.getLDAPService().getConnectorService();
            List<DirectoryConnector> connectors = authService.getConnectors();
            List<DirectoryConnector> validConnectors = new ArrayList<DirectoryConnector>(5);
            SAMLServiceProviderProfile spp = samlService.getServiceProviderProfileByEntityId(req.getEntityId());
            Template pageTemplate = SAMLRequestUtils.getSAMLTemplate(spp, "login.ftl");

            // The user can choose only connectors that have Manual authentication enabled and list
            // this service provider among their SAML service providers.
            for (DirectoryConnector connector : connectors) {
                AuthMethod manualAuth = connector.getAuthMethod("Manual");

                if (manualAuth != null && manualAuth.isEnabled() && connector.getSamlServiceProviders().contains(spp.getId())) {
                    validConnectors.add(connector);
                }
            }

            pageModel.put("connectors", validConnectors);
            pageModel.put("username", username);
            pageModel.put("password", password);
            pageModel.put("SPID", spId);
            pageModel.put("SAMLRequest", samlReqStr);
            pageModel.put("RelayState", relayState);
            pageModel.put("loginDisclaimer", spp.getLoginDisclaimer());
            pageModel.put("disclaimerStyle", spp.getDisclaimerStyle());
            pageModel.put("usernameLabel", spp.getUsernameLabel());
            pageModel.put("passwordLabel", spp.getPasswordLabel());

            if (errorMessage != null) {
                pageModel.put("errorMessage", errorMessage);
            }

            return new TemplateRepresentation(pageTemplate, pageModel, MediaType.TEXT_HTML);
        } catch (IOException e) {
            ret = new StringRepresentation("Error loading login page template: " + e.getMessage());
        }

        return ret;
    }
}
