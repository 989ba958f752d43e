package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.sso.metrics.ApiGaugeSet;
import cz.drabevex.sso.metrics.Metrics;
import cz.drabevex.sso.server.restlet.APIAuthorization;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.SSOService;
import cz.drabevex.sso.services.UserInfo;

import freemarker.template.Template;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.restlet.Request;
import org.restlet.data.Form;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;
import org.slf4j.MDC;

/**
 * Base of the API and portal resources: users looked up by the client IP, the API level and
 * authorization of the request, the logging context and the JSON "result".
 */
public abstract class APIResource extends ServerResource {

    /** Route variable of the looked-up address; "myip" stands for the client's own address. */
    private static final String IP_ATTRIBUTE = "ip";

    private static final String MY_IP = "myip";

    protected final KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();

    protected final Map<String, Object> result = new TreeMap<>();

    protected void setLoggingContext() {
        setLoggingContext("api");
    }

    /**
     * Marks the log lines of this request with the context (e.g. "api", "saml") and the client IP,
     * which the diagnostic log filters select by.
     */
    protected void setLoggingContext(String contextId) {
        MDC.put("app-context", contextId);
        MDC.put("clientIP", getRequestIP());
    }

    protected void resetLoggingContext() {
        MDC.remove("app-context");
        MDC.remove("clientIP");
    }

    protected String getRequestIP() {
        return getClientInfo().getUpstreamAddress();
    }

    protected SSOService getSSOService() {
        return locator.getSSOService();
    }

    protected UserInfo getUserByIP(String ip) {
        return getSSOService().getUserInfoByIP(ip, false);
    }

    /**
     * The user at the address with only the given attributes (all for "*", none for null).
     */
    protected UserInfo getUserByIP(String ip, String[] attributes) {
        return getSSOService().getUserInfoByIP(ip, attributes, false);
    }

    protected UserInfo getRequestUserInfo(String... attributes) {
        return getUserByIP(getRequestIP(), attributes);
    }

    /**
     * The user at the address of the "ip" route variable, as the API key of the request may see
     * it (see APIAuthorization.filterUserInfo), with the given attributes or, for null, those
     * listed in the "attributes" query parameter (attr1,attr2,attrN) that the optionalAPIAttributes
     * of the user's connector allow.
     */
    protected UserInfo getRequestedUserInfo(Request request, String[] attributes) {
        Metrics.instance().counter(ApiGaugeSet.USERBYIP_COUNTER).inc();
        String ip = RequestUtils.getStringAttribute(request, IP_ATTRIBUTE, null);
        if (ip == null || MY_IP.equals(ip)) {
            ip = getRequestIP();
        }
        String listed = getQueryForm(request).getFirstValue("attributes");
        if (attributes == null && listed != null) {
            Set<String> allowed = getOptionalAPIAttributes(getSSOService().getUserInfoByIP(ip, true).getConnectorID());
            attributes = Arrays.stream(listed.split(",")).filter(allowed::contains).toArray(String[]::new);
        }
        UserInfo user = getUserByIP(ip, attributes);
        APIAuthorization auth = getAPIAuthorization(request);
        if (auth != null) {
            user = auth.filterUserInfo(user);
        }
        return user;
    }

    /**
     * The level asked for by the "level" query parameter, else the default level of the API key,
     * else DEFAULT.
     */
    protected APILevel getRequestedLevel(Request request) {
        String level = getQueryForm(request).getFirstValue("level");
        if (level != null) {
            return APILevel.valueOf(level.toUpperCase());
        }
        APIAuthorization auth = getAPIAuthorization(request);
        return auth != null ? auth.getDefautlApiLevel() : APILevel.DEFAULT;
    }

    protected Form getQueryForm(Request request) {
        return request.getResourceRef().getQueryAsForm();
    }

    protected void addAccessAllowOriginFromAllHeader() {
        getResponse().setAccessControlAllowOrigin("*");
    }

    protected Representation jsonResult() {
        return new JacksonRepresentation<Map<String, Object>>(result);
    }

    protected JacksonRepresentation<Collection<UserInfo>> toJackson(List<UserInfo> users) {
        return UserInfoFilter.apply(new JacksonRepresentation<Collection<UserInfo>>(users));
    }

    /**
     * The template for the current locale.
     */
    protected static Template getPageTemplate(String templateName) throws IOException {
        KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
        return locator.getFreemarkerConfig().getTemplate(templateName, locator.getLocaleProvider().getCurrentLocale(), "utf-8");
    }

    private Set<String> getOptionalAPIAttributes(String connectorId) {
        DirectoryConnector connector = connectorId != null ? locator.getLDAPService().getConnectorService().getConnector(connectorId) : null;
        Set<String> allowed = connector instanceof LDAPConnector ? ((LDAPConnector) connector).getOptionalAPIAttributes() : null;
        return allowed != null ? allowed : Set.of();
    }

    private APIAuthorization getAPIAuthorization(Request request) {
        return (APIAuthorization) request.getAttributes().get("apiAuthorization");
    }
}
