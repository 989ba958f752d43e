package cz.drabevex.sso.server.resources;

import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.StatsService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class StatsResource2 extends ServerResource{
	
	final StatsService statsService = KeyShieldServiceLocator.getInstance().getStatsService();

	@Get
	public Representation getStats() throws IOException, InvalidParamException {

		// A non-numeric "steps" fails here; the default is 1.
		final Form queryParams = getReference().getQueryAsForm();

		final int steps = Integer.parseInt(queryParams.getFirstValue("steps", "1"));
		
		String key = (String)getRequest().getAttributes().get("key");
		
		// The output is written before the response is sent, so invalid parameters fail the
		// request instead of ending as an ordinary, possibly empty body.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		statsService.writeJSON(key, steps, out);
		return new ByteArrayRepresentation(out.toByteArray(), MediaType.APPLICATION_JSON);
	}
}
