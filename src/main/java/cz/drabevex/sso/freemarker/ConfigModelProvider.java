/*
 * Puts the settings shared by the admin templates into the FreeMarker model: the server config and
 * a copy of its section list, access flags, the config's modified flag, and URI bases and host
 * lists for each feature. The URI bases and hosts are resolved against the host the request was
 * originally sent to, so links on the page use the same host name as the incoming request.
 */
package cz.drabevex.sso.freemarker;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.sso.services.ConfigProvider;
import cz.drabevex.sso.services.KShieldFeature;
import cz.drabevex.sso.services.WebInterfaceUtils;

import freemarker.template.SimpleHash;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link FreemarkerModelProvider} providing the common config terms for the freemarker templates.
 * 
 *
 */
public class ConfigModelProvider implements FreemarkerModelProvider {
	
	private final static Logger log = LoggerFactory.getLogger(ConfigModelProvider.class);
	
	private final ConfigProvider configProvider;

	/**
	 * Constructor.
	 * @param configProvider 
	 * 
	 */
	public ConfigModelProvider(ConfigProvider configProvider) {
		this.configProvider = configProvider;
	}

	public void provide(Request request, Response response, SimpleHash model) {
		Config config = configProvider.getServerConfig();
		List<ConfigSection> sections = new ArrayList<>(config.getSections().size() + 1);
		sections.addAll(config.getSections());
		if(log.isTraceEnabled())
			log.trace("@provide config : " + Integer.toHexString(System.identityHashCode(config)));
		model.put("config", config);
		model.put("configSections", sections);
		
		String password = config.get("webPassword");
		// Because && binds tighter than ||, secure is set when a non-empty web password exists or
		// when unsecure config access is on; otherwise the key is left out of the model rather
		// than set to false.
		if (password != null && !password.isEmpty() || config.getBoolean("unsecureConfigAccess"))
			model.put("secure", true);

		model.put("enableEmbeddedLDAP", config.getBoolean("enableEmbeddedLDAP"));

		if(config.getBoolean("showHiddenOptions")) 
			model.put("showHiddenOptions",true);

		model.put("configModified", config.isModified());

		// Fallback host used when the request's host identifier cannot be parsed as a URL.
		String ipAddress = "0.0.0.0";
		try {
			// The host identifier holds scheme, host and port; URL.getHost keeps just the host
			// name for the URI base lookups.
			ipAddress =  new URL(request.getOriginalRef().getHostIdentifier()).getHost(); 
		}catch(MalformedURLException e) {
			if(log.isDebugEnabled())
				log.debug("failed to parse host from request: ",e);
		}

		model.put("adminURIBase", configProvider.getURIBase(KShieldFeature.ADMIN,ipAddress));
		model.put("apiURIBase", configProvider.getURIBase(KShieldFeature.API,ipAddress));
		model.put("redirectURIBase", configProvider.getURIBase(KShieldFeature.REDIRECT,ipAddress));
		model.put("samlURIBase", configProvider.getURIBase(KShieldFeature.SAML,ipAddress));
		model.put("oidcURIBase", configProvider.getURIBase(KShieldFeature.OIDC,ipAddress));
		model.put("jwtURIBase", configProvider.getURIBase(KShieldFeature.JWT,ipAddress));
		model.put("dgsURIBase", configProvider.getURIBase(KShieldFeature.DYNAMICGROUPS,ipAddress));

		// Both host lists are built from the currently enabled features and the same request host.
		model.put("redirectHosts", WebInterfaceUtils.getHosts(configProvider.getEnabledFeatures(), config, ipAddress, KShieldFeature.REDIRECT));
		model.put("jwtHosts", WebInterfaceUtils.getHosts(configProvider.getEnabledFeatures(), config, ipAddress, KShieldFeature.JWT));

		model.put("enabledFeatures",configProvider.getEnabledFeatures());

		model.put("ACME_SUPPORT", false);
	}
}
