/*
 * Streams statistics for the key in the request attributes as JSON, writing straight to the
 * response output stream.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.StatsService;

import java.io.IOException;
import java.io.OutputStream;

import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class StatsResource2 extends ServerResource{
	
	final StatsService statsService = KeyShieldServiceLocator.getInstance().getStatsService();

	@Get
	public Representation getStats(){

		return new OutputRepresentation(MediaType.APPLICATION_JSON) {
			
			final Form queryParams = getReference().getQueryAsForm();

			// Parsed when getStats builds the representation, defaulting to 1 when the "steps"
			// query parameter is absent; a non-numeric value throws before any output is written.
			final int steps = Integer.parseInt(queryParams.getFirstValue("steps", "1"));
			
			@Override
			public void write(OutputStream out) throws IOException {
				
				String key = (String)getRequest().getAttributes().get("key");
				
				try {
					statsService.writeJSON(key, steps, out);
				} catch (InvalidParamException e) {
					e.printStackTrace();
				}
			}
		
		};
	}
}
