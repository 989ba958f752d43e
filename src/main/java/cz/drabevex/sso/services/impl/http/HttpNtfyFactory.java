/*
 * Builds the GET requests that notify an HTTP endpoint of SSO changes, either by adding query
 * parameters to a fixed base URL or by rendering a FreeMarker template given in the url setting.
 * Start requests are sent only when enableStartNtfy is set, and stop requests never are. IP and
 * GUID changes share one path that differs only in the parameter name. In template mode an IP
 * change looks the user up through the SSO service to fill the data model.
 */
package cz.drabevex.sso.services.impl.http;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.UserUtils;
import cz.drabevex.sso.services.impl.TDPSSOService;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpNtfyFactory extends HttpRequestFactory {
	private static final Logger log = LoggerFactory.getLogger(HttpNtfyFactory.class);
	private static final int DEFAULT_TEMPLATE_BUFFER_SIZE=500;
	private final URI baseUri;
	private final TDPSSOService sso;
	private final Template uriTemplate;
	private final boolean sendStart;

	public HttpNtfyFactory(ConfigSection cs, TDPSSOService ssoService) throws URISyntaxException, IOException {
		sso = ssoService;
		sendStart = cs.getBoolean("enableStartNtfy");
		// Exactly one of baseUri and uriTemplate is set; makeRequestUri takes a null baseUri as
		// the signal to render the template. A template that fails to parse makes the constructor
		// throw.
		if(cs.getBoolean("enableUriTemplate"))
		{
			baseUri=null;
			uriTemplate=new Template(cs.getInstanceID()+"_customUriTemplate", new StringReader(cs.get("url")), new Configuration());
		} else {
			baseUri = new URI(cs.get("url"));
			uriTemplate=null;
		}
	}

	@Override
	protected Optional<? extends HttpRequestInfo> createStartRequest() {
		if (!sendStart)
			return Optional.empty();
		String requestUri;
		try {
			requestUri = makeRequestUri("start", "", Optional.empty());
		} catch (TemplateException|IOException e) {
			log.error("failed to render http client URI template: "+e.getMessage());
			return Optional.empty();
		}
		return Optional.ofNullable(new HttpRequestInfo("start", new HttpGet(requestUri), null, "start"));
	}

	@Override
	protected Optional<? extends HttpRequestInfo> createStopRequest() {
		return Optional.empty();
	}

	@Override
	protected Optional<? extends HttpRequestInfo> createIPRequest(String ipAddress) {
		return createChangeRequest("ip", ipAddress);
	}

	/**
	 * A null id becomes an empty Optional, so no id parameter is added. A render error is logged
	 * and yields no request, so nothing is sent.
	 */
	private Optional<? extends HttpRequestInfo> createChangeRequest(String idAttribute, String id) {
		try {
			String requestUri = makeRequestUri("change", idAttribute, Optional.ofNullable(id));
			return Optional.ofNullable(new HttpRequestInfo(id, new HttpGet(requestUri), null, "change"));
		} catch (TemplateException|IOException e) {
			log.error("failed to render http client URI template: "+e.getMessage());
			return Optional.empty();
		}
	}

	@Override
	protected Optional<? extends HttpRequestInfo> createGUIDRequest(String guid) {
		return createChangeRequest("guid", guid);
	}

	// builds the URI either from the base URL with query parameters or by rendering the configured template
	private String makeRequestUri(String event, String idAttribute, Optional<String> ipAddress) throws TemplateException, IOException {
		if(baseUri!=null)
			return baseUri.toString() + (baseUri.getQuery() == null ? "?" : "&") +
					"event=" + event +
					(ipAddress.isPresent() ? "&" + idAttribute + "=" + URLEncoder.encode(ipAddress.get(), "UTF-8") : "");
		else {
			Map<String, Object> dataModel = new TreeMap<>();
			dataModel.put("event", event);
			// only an IP finds the user; a guid change gets the same empty values as the start event
			if (ipAddress.isPresent() && "ip".equals(idAttribute)) {
				UserInfo user = sso.getUserInfoByIP(ipAddress.get(), true);
				// action is "logon" for an authenticated user and "logoff" otherwise.
				if (UserUtils.isAuthenticated(user))
					dataModel.put("action", "logon");
				else
					dataModel.put("action", "logoff");
				dataModel.put("authenticated", UserUtils.isAuthenticated(user));
				dataModel.put("user", user);
				dataModel.put("ipAddress", ipAddress.get());
				dataModel.put("userID", user.getAttribute("x-userid"));
				dataModel.put("screenName",user.getScreenName());
				dataModel.put("fdn", user.getFDN());
			} else {
				dataModel.put("action", "");
				dataModel.put("authenticated", false);
				dataModel.put("user", new UserInfo());
				dataModel.put("ipAddress","");
				dataModel.put("userID","");
				dataModel.put("screenName","");
				dataModel.put("fdn","");
			}

			// The size is only the initial capacity; the writer grows for longer URIs.
			StringWriter out=new StringWriter(DEFAULT_TEMPLATE_BUFFER_SIZE);
			uriTemplate.process(dataModel,out);

			return out.toString();
		}
	}
}
