/*
 * Serves the user information resolved for the requesting client over GET, as JSON, XML, a
 * generated certificate or an HTML page. Each handler sets the logging context and resolves a
 * UserInfo with getRequestedUserInfo. It then writes an API audit record when the audit
 * configuration allows it, and resets the context in a finally block. The html handler passes
 * control to the other three handlers when the "type" query parameter names a format. doInit
 * steers requests that name no specific media type to that handler. JSON and certificate work is
 * timed with shared metrics timers.
 */
package cz.drabevex.sso.server.resources;

import com.codahale.metrics.Timer;

import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.APIAuditRecord;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.sso.metrics.ApiGaugeSet;
import cz.drabevex.sso.metrics.Metrics;
import cz.drabevex.sso.server.restlet.KShieldRestletApplication;
import cz.drabevex.sso.services.AuthCertService;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.UserUtils;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.restlet.Request;
import org.restlet.data.Disposition;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Preference;
import org.restlet.data.Status;
import org.restlet.ext.freemarker.TemplateRepresentation;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;

public class UserByIPResource extends APIResource {
    /**
     * Timer for certificate generation.
     */ 
    private final Timer certTimer = Metrics.instance().timer(ApiGaugeSet.CERT_TIMER);
    
    /**
     * Timer for JSON user info requests.
     */ 
    private final Timer jsonTimer = Metrics.instance().timer(ApiGaugeSet.JSON_TIMER);
    
    /**
     * Read once per resource instance; every handler checks isAuditApiEnabled on it before writing
     * an audit record.
     */
    private final AuditConfiguration auditConfig;
    
    public UserByIPResource() {
        // locator is not declared here, so it comes from APIResource and must already be set when
        // this constructor runs.
        this.auditConfig = locator.getAuditConfiguration();
    }

    /**
     * A request that names no media type (no Accept, or only *&#47;*) gets the html handler, which
     * picks the format from "type". Restlet's flexible negotiation would rank every application/*
     * variant above html and take the first of them in the JVM's reflection order.
     */
    @Override
    protected void doInit() {
        List<Preference<MediaType>> accepted = getClientInfo().getAcceptedMediaTypes();
        if (accepted.stream().allMatch(p -> MediaType.ALL.equals(p.getMetadata()))) {
            accepted.add(new Preference<MediaType>(MediaType.TEXT_HTML));
        }
    }
    
    @Get("json")
    public JacksonRepresentation<UserInfo> getJSON() {
        try {
            // The timer spans lookup, auditing and filtering, and the inner finally closes it, so
            // failed requests are timed too.
            Timer.Context ctxt = jsonTimer.time();
            try {
                // set log context
                setLoggingContext();
    
                addAccessAllowOriginFromAllHeader();
            
                Request request = getRequest();
                
                // Passes no extra attribute list, unlike getCert, which asks for the certificate
                // attributes.
                UserInfo result = getRequestedUserInfo(request, null);
                
                // The level decides which attributes UserInfoFilter keeps in the serialized
                // output.
                APILevel level = getRequestedLevel(request);
    
                JacksonRepresentation<UserInfo> jr = new JacksonRepresentation<UserInfo>(result);
                
                // log the API download
                  if (auditConfig.isAuditApiEnabled()) {
                      // The record uses the full resolved IP and FDN and is written before
                      // filtering, whatever the level hides.
                      AuditLog.log(new APIAuditRecord(result.getIpAddress(), result.getFDN()));
                }
    
                  // use Jackson @JsonFilter() to filter out unwanted attributes
                return UserInfoFilter.apply(jr, result, level);
                
            } finally {
                if (ctxt != null) {
                    ctxt.close();
                }
            }
        } finally {
            // reset log context
            resetLoggingContext();
        }
    }
    
    @Get("xml")
    public Representation getXML() {
        try {
            // set log context
            setLoggingContext();
            
            Request request = getRequest();
            
            UserInfo result = getRequestedUserInfo(request, null);
            
              // log the API download
              if (auditConfig.isAuditApiEnabled()) {
                  AuditLog.log(new APIAuditRecord(result.getIpAddress(), result.getFDN()));
            }
    
            // The whole bean is encoded here; no level is read on this path.
            return getXMLRepresentation(result);
            
        } finally {
            // reset log context
            resetLoggingContext();
        }
    }    
    
    /**
     * Get XML representation of the bean serialized by XMLEncoder.
     * 
     * @param bean for export
     * @return representation
     */
    private Representation getXMLRepresentation(Object bean) {
        return new XMLEncoderRepresentation(bean);
    }    

    @Get("pkix-cert")
    public Representation getCert() {
        try {
            // set log context
            setLoggingContext();
        
            // Asks for AuthCertService.X_CERT_ATTRIBUTES so the user info carries what certificate
            // generation reads.
            UserInfo ui = getRequestedUserInfo(getRequest(), AuthCertService.X_CERT_ATTRIBUTES);
            if (!UserUtils.isAuthenticated(ui)) {
                // A client that is not authenticated gets 204 No Content, with no certificate
                // generated and nothing audited.
                throw new ResourceException(Status.SUCCESS_NO_CONTENT);
            }
            AuthCertService authCertService = KeyShieldServiceLocator.getInstance().getAuthCertService();
            // A null service answers 500 with a message pointing at the keystore settings.
            if (authCertService == null) {
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL, "You must provide API keystore file and password in API configuration section.");
            }
            final ByteArrayRepresentation ret;
            // Only generation, auditing and building the response are timed here, not the user
            // lookup above.
            Timer.Context certCtx = certTimer.time();
            try {
                byte[] cert = authCertService.generateCert(ui);
                // log the API download
                if (auditConfig.isAuditApiEnabled()) {
                    // Logged only after generateCert returns, so a generation that throws leaves
                    // no audit record.
                    AuditLog.log(new APIAuditRecord(ui.getIpAddress(), ui.getFDN()));
                }
                ret = new ByteArrayRepresentation(cert);
                Disposition d = new Disposition(Disposition.TYPE_ATTACHMENT);
                d.setFilename(ui.getIpAddress() + ".cer");
                ret.setDisposition(d);
    
                ret.setMediaType(KShieldRestletApplication.MEDIATYPE_PKIXCERT);
            } finally {
                if (certCtx != null) {
                    certCtx.close();
                }
            }
    
            return ret;
        } finally {
            // reset log context
            resetLoggingContext();
        }
    }

    @Get("html")
    public Representation getInfoPage() throws IOException {
        try {
            // set log context
            setLoggingContext();
            
            Request request = getRequest();
            
            Form params = getQueryForm(request);                
            
            String type = params.getFirstValue("type");            
            // The constant-first equals handles a missing parameter, so a request without "type"
            // falls through to the HTML page.
            if ("cer".equals(type)) {
                return getCert();            
            } else if ("json".equals(type)) {
                return getJSON();            
            } else if ("xml".equals(type)) {
                return getXML();
            }
            
            UserInfo result = getRequestedUserInfo(request, null);
            
            // log the API download
            if (auditConfig.isAuditApiEnabled()) {
                AuditLog.log(new APIAuditRecord(result.getIpAddress(), result.getFDN()));
            }
    
              Configuration freemarker = locator.getFreemarkerConfig();
              Locale locale = locator.getLocaleProvider().getCurrentLocale();
              
              // UserInfo.ftl is loaded for the current locale with UTF-8 encoding, and the
              // resolved UserInfo becomes its data model.
              Template tpl = freemarker.getTemplate("UserInfo.ftl", locale, "utf-8");
              
              return new TemplateRepresentation(tpl, result, MediaType.TEXT_HTML);

        } finally {
            // reset log context
            resetLoggingContext();
        }
    }
}
