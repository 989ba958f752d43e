/*
 * Exposes the directory connectors of the DirectoryConnectorService under the "connectors" model
 * key, asking the service for them anew on every call to provide.
 */
package cz.drabevex.sso.freemarker;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.sso.services.DirectoryConnectorService;

import freemarker.template.SimpleHash;

import org.restlet.Request;
import org.restlet.Response;

public class ConnectorsModelProvider implements FreemarkerModelProvider {

	private final DirectoryConnectorService authService;

	/**
	 * Constructor
	 * @param authService 
	 * 
	 */
	public ConnectorsModelProvider(DirectoryConnectorService authService) {
		this.authService = authService;
	}

	public void provide(Request request, Response response, SimpleHash model) {
		model.put("connectors", authService.getConnectors());
	}
}
