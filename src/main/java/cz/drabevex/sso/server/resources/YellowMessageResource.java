/*
 * Handles a POST whose body is bound to a sorted map and passes it, with the request's user, to
 * the yellow-message service. The reply is always a JSON object whose msg entry holds the
 * collected messages; a failure only changes the status.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.sso.services.KShieldApplicationInterface;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.YellowMessageService;

import java.util.Map;
import java.util.TreeMap;

import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

public class YellowMessageResource extends APIResource {

	@Post
	public Representation yellowMessage(TreeMap<String, Object> values) {
		try {
			// set log context
			setLoggingContext();
			
			Map<String, Object> resp = new TreeMap<String, Object>();
			Messages msg = new Messages();

			KShieldApplicationInterface server = KeyShieldServiceLocator.getInstance().getApplication();

			// While the application is stopping, nothing is sent and the status becomes 500 with
			// restart in progress.
			if (server.isStopping()) {
				getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "restart in progress");
			} else {
				// The user is read from the x-kshield-user request attribute rather than resolved
				// through getRequestedUserInfo as in the other resources.
				UserInfo userInfo = (UserInfo)getRequest().getAttributes().get("x-kshield-user");
				
				YellowMessageService messageService = KeyShieldServiceLocator.getInstance().getYellowMessageService();
				
				// The service reports success as a boolean and adds its messages to msg, which is
				// returned in both cases.
				if (!messageService.sendMessage(userInfo, values, msg)) {
					getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "failed");
				} 
			}
			
			resp.put("msg", msg.getMessages());
			return new JacksonRepresentation<Object>(resp);
	
		} finally {
            // reset log context
            resetLoggingContext();
        }
	}

	
	
	
}
