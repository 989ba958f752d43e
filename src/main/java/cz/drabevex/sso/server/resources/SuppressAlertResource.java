/*
 * Suppresses one application status message, identified by the "key" and "message" request
 * attributes, and then returns the standard JSON result.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.util.Optional;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;

public class SuppressAlertResource extends APIResource {

	@Get
	public Representation suppressAlert() throws InvalidParamException {

		String key = attriubte("key");
		String message = attriubte("message");
		KeyShieldServiceLocator.getInstance().getApplication().supressStatusMessage(key, message);
		
		return jsonResult();
	}

	/**
	 * Reads a required string attribute; a missing one throws InvalidParamException naming it, and
	 * since key is read first, a missing key is reported before a missing message.
	 */
	private String attriubte(String attributeName) throws InvalidParamException {
		return Optional.ofNullable(RequestUtils.getStringAttribute(getRequest(), attributeName, null)).orElseThrow(() -> new InvalidParamException(attributeName));
	}
}
