/*
 * Reports the product name as JSON for both GET and POST, adding the version when the application
 * is available.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.sso.server.ver.AppInfo;
import cz.drabevex.sso.services.KShieldApplicationInterface;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.util.Map;
import java.util.TreeMap;

import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class StatusResource extends ServerResource {

	@Get
	@Post
	public JacksonRepresentation<Map<String, Object>> cmd(Representation entity) {

		KShieldApplicationInterface server = KeyShieldServiceLocator.getInstance().getApplication();

		Map<String, Object> result = new TreeMap<String, Object>();

		result.put("product", AppInfo.getDisplayName());
		
		if(server!=null){
			result.put("version", server.getVersion());
			
			// During a restart the same body is still returned, but with status 500 so callers can
			// tell that the server is going down.
			if (server.isStopping()) {
				getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "restart in progress");
			}
		}
		
		
		return new JacksonRepresentation<Map<String, Object>>(result);
	}
}
