/*
 * Restlet authenticator for API routes that hands the access decision to the API authorization
 * service and tags log output with an api context while it runs.
 */
package cz.drabevex.sso.server;

import cz.drabevex.sso.ex.AccessDeniedException;

import java.util.List;

import org.apache.log4j.MDC;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Preference;
import org.restlet.security.Authenticator;

public class APIAuthenticator extends Authenticator {

	private final APIAuthorizationService apiAuthService;

	public APIAuthenticator(Context context, APIAuthorizationService apiAuthService) {
		super(context);
		this.apiAuthService = apiAuthService;
	}

	@Override
	protected boolean authenticate(Request request, Response response) {
		// The finally block removes the MDC entry even when access is denied, so the context does
		// not stay on the thread.
		try {
			MDC.put("app-context", "api");
			if (!apiAuthService.hasAccess(request)) {
				preferJSONResponse(request);
				throw new AccessDeniedException("Access denied! Invalid API key!");
			}
			return true;
		} finally {
			MDC.remove("app-context");
		}
	}

	private void preferJSONResponse(Request request) {
		// Mutates the request's own accepted-media-type list, leaving JSON as its only entry.
		List<Preference<MediaType>> mediaTypes = request.getClientInfo().getAcceptedMediaTypes();
		mediaTypes.clear();
		mediaTypes.add(new Preference<MediaType>(MediaType.APPLICATION_JSON));
	}
}
