/*
 * Stops the application in response to a GET.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.sso.services.KeyShieldServiceLocator;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Uniform;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class StopResource extends ServerResource {

	@Get
	public Representation stop() {
		
		// The stop is registered to run once the response has been sent, so the client receives
		// "stopped" before shutdown begins.
		getResponse().setOnSent(new Uniform() {
			
			@Override
			public void handle(Request request, Response response) {
				KeyShieldServiceLocator.getInstance().getApplication().stop(null);
			}
		});
		
		return new StringRepresentation("stopped");
	}
}
