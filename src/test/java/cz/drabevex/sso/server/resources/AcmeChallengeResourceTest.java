/*
 * Checks that the HTTP-01 challenge resource answers a registered token with 200 and the key
 * authorization as the body. It answers 404 for a token that was never set and for one that has
 * been reset. The challenge service is placed in the process-wide locator before any request is
 * routed.
 */
package cz.drabevex.sso.server.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.drabevex.sso.services.AcmeChallengeService;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.impl.AcmeChallengeServiceImpl;

import org.junit.jupiter.api.Test;
import org.restlet.Context;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.routing.Router;

class AcmeChallengeResourceTest {

	private Response get(Router router, String token) {
		return SsoTestSetup.handle(router, Method.GET, ".well-known/acme-challenge/" + token, "127.0.0.1", null);
	}

	@Test
	void answersPendingTokenWithKeyAuthorizationAndRefusesOthers() throws Exception {
		AcmeChallengeService challenges = new AcmeChallengeServiceImpl();
		// The locator is a JVM-wide singleton, so this replaces any challenge service that an
		// earlier test registered.
		KeyShieldServiceLocator.getInstance().setAcmeChallengeService(challenges);
		Router router = new Router(new Context());
		router.attach(".well-known/acme-challenge/{token}", AcmeChallengeResource.class);

		challenges.setChallenge("tok1", "tok1.thumbprint");
		Response ok = get(router, "tok1");
		assertEquals(Status.SUCCESS_OK, ok.getStatus());
		assertEquals("tok1.thumbprint", ok.getEntity().getText());

		// A token with nothing registered is refused in the same way as the reset token below.
		assertEquals(Status.CLIENT_ERROR_NOT_FOUND, get(router, "other").getStatus());

		challenges.resetChallenge("tok1");
		assertEquals(Status.CLIENT_ERROR_NOT_FOUND, get(router, "tok1").getStatus());
	}
}
