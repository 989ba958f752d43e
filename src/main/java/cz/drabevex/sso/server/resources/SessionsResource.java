/*
 * Returns every user session known to the SSO service as JSON, passing the representation through
 * UserInfoFilter before it is sent.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.UserInfo;

import java.util.Collection;

import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class SessionsResource extends ServerResource {

	@Get
	public JacksonRepresentation<Collection<UserInfo>> getSessions() {
		
		// The whole list is returned in one reply, with no paging and no query filter.
		Collection<UserInfo> connections = KeyShieldServiceLocator.getInstance().getSSOService().getUserList();
		
		JacksonRepresentation<Collection<UserInfo>> representation = new JacksonRepresentation<Collection<UserInfo>>(connections);
		UserInfoFilter.apply(representation);
		
		return representation;
	}

}
