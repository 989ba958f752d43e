/*
 * Looks up the "token" route variable in the shared AcmeChallengeService and returns the matching
 * content as plain text. The service alone decides which tokens exist; this resource only reads
 * from it.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.sso.services.AcmeChallengeService;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the ACME HTTP-01 challenge: the key authorization of a pending token, 404 otherwise.
 */
public class AcmeChallengeResource extends ServerResource {

	private static final Logger log = LoggerFactory.getLogger(AcmeChallengeResource.class);

	@Get
	public Representation getChallenge() {
		String token = getAttribute("token");
		AcmeChallengeService challengeService = KeyShieldServiceLocator.getInstance().getAcmeChallengeService();
		String content = challengeService.getContent(token);
		// A null content means the service has no entry for the token. The request then ends with
		// 404 rather than an empty text body.
		if (content == null) {
			log.debug("unknown ACME challenge token '" + token + "' requested");
			throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
		}
		log.debug("answering ACME challenge token '" + token + "'");
		return new StringRepresentation(content, MediaType.TEXT_PLAIN);
	}
}
