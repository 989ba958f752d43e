/*
 * Restlet authenticator that admits a request only when APIAuthorizationService.hasAccess accepts
 * it. On refusal it rewrites the client's accepted media types to JSON and throws
 * AccessDeniedException rather than returning false.
 */
package cz.drabevex.sso.server.restlet;

import cz.drabevex.sso.ex.AccessDeniedException;

import java.util.List;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Preference;
import org.restlet.security.Authenticator;
import org.slf4j.MDC;

/**
 * Authorization with API key
 */
public class APIAuthenticator extends Authenticator {

	private final APIAuthorizationService apiAuthService;

	public APIAuthenticator(Context context, APIAuthorizationService apiAuthService) {
		super(context);
		this.apiAuthService = apiAuthService;
	}

	@Override
	protected boolean authenticate(Request request, Response response) {
		try {
			// The app-context MDC key tags log lines written during the check; the finally block
			// removes it on both the success and the exception path, so it does not stay on the
			// thread.
			MDC.put("app-context", "api");
			if (!apiAuthService.hasAccess(request)) {
				// Done before the throw so that whatever handles the exception sees JSON as the
				// only accepted type.
				preferJSONResponse(request);
				throw new AccessDeniedException("Access denied! Invalid API key!");
			}
			return true;
		} finally {
			MDC.remove("app-context");
		}
	}

	/**
	 * Change ClientInfo of Request to prefer JSON response.
	 *
	 * @param request
	 */
	private void preferJSONResponse(Request request) {
		List<Preference<MediaType>> mediaTypes = request.getClientInfo().getAcceptedMediaTypes();
		// The list from getClientInfo is edited in place, dropping every earlier preference.
		mediaTypes.clear();
		mediaTypes.add(new Preference<MediaType>(MediaType.APPLICATION_JSON));
	}
}
