/*
 * Restlet server resource that answers HTTP GET by handing a ConnInfo collection to a Jackson
 * representation, which serializes it as JSON.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.sso.services.ConnInfo;

import java.util.Collection;
import java.util.List;

import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class ConnsJSONResource extends ServerResource {

	/**
	 * Restlet dispatches GET requests to this method because of the annotation, not its name.
	 */
	@Get
	public JacksonRepresentation<Collection<ConnInfo>> getUsersByName() {
		List<ConnInfo> users = null;
		return new JacksonRepresentation<Collection<ConnInfo>>(users);
	}

}
