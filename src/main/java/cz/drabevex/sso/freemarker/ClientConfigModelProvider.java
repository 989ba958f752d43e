/*
 * Fills a Freemarker model with connection settings for the interface named by the request's "if"
 * query parameter. It looks up that interface's template-instance section and its client config in
 * the server config. When the instance exists, it copies addresses, ports and TLS settings from
 * it; otherwise error text goes into the server address and port entries.
 */
package cz.drabevex.sso.freemarker;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.sso.config.ClientConfig;
import cz.drabevex.sso.services.ConfigProvider;

import freemarker.template.SimpleHash;

import org.restlet.Request;
import org.restlet.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConfigModelProvider implements FreemarkerModelProvider {

	private final static Logger log = LoggerFactory.getLogger(ClientConfigModelProvider.class);

	private final ConfigProvider configProvider;

	public ClientConfigModelProvider(ConfigProvider configProvider) {
		this.configProvider = configProvider;
	}

	public void provide(Request request, Response response, SimpleHash model) {
		// A request without an "if" parameter gives a null ID, which is then used in every lookup
		// and message below.
		String ifID = request.getResourceRef().getQueryAsForm().getValuesMap().get("if");
		if(log.isDebugEnabled())
			log.debug("Preparing client config for interface " + ifID + ".");
		
		Config config = configProvider.getServerConfig();
		ConfigSection interfaceInstance = config.getSection(Config.templateInstanceKey("if", ifID));
		ConfigSection clientConfig = ClientConfig.getClientConfig(config, ifID);
		
		if (interfaceInstance != null) {
			model.put("serverAddress", interfaceInstance.get("serverAddress"));
			model.put("serverPort", interfaceInstance.get("serverPort"));
			model.put("clientPort", interfaceInstance.get("clientPort"));
			
			model.put("tls", interfaceInstance.getBoolean("ssl"));
			// The certificate name gets a fixed suffix, so "server" becomes "server_chain.pem".
			model.put("tlsCertsFileName", interfaceInstance.get("sslCertificate") + "_chain.pem");
			
			model.put("overrideClientConfig", interfaceInstance.getBoolean("overrideClientConfig"));
			
			model.put("override", clientConfig.getBoolean("overrideClientConfig"));
			model.put("clientAddress", interfaceInstance.get("clientAddress"));
			model.put("clientPort", interfaceInstance.get("clientPort"));
		}
		else {
			if(log.isDebugEnabled())
				log.debug("Failed to prepare client config for undefined interface ID '" + ifID + "' !");
			model.put("serverAddress", "Interface ID '" + ifID + "' is undefined!");
			model.put("serverPort", "Interface ID '" + ifID + "' is undefined!");
			model.put("overrideClientConfig", false);
			
			// For an undefined interface the model sets "override" to true but
			// "overrideClientConfig" to false.
			model.put("override", true);
		}
		// Both branches reach these lines, so templates get the raw config and client section even
		// for an undefined interface.
		model.put("config", config);
		model.put("clientConfig", clientConfig);

	}
}
