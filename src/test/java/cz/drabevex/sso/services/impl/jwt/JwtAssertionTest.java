/*
 * Drives the JWT resource through a Restlet router on a test setup kept in a temporary directory.
 * A GET for j1 from the user's address must redirect to the SP with a JWT signed by the setup's
 * certificate. Its claims must carry the subject, the audience, the rid query value and the user's
 * attributes. After that user's SSO session is logged out, the same request must redirect to the
 * unauthenticated login target instead.
 */
package cz.drabevex.sso.services.impl.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import cz.drabevex.sso.server.resources.JwtResource;
import cz.drabevex.sso.server.resources.SsoTestSetup;

import java.nio.file.Path;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.restlet.Context;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.routing.Router;

class JwtAssertionTest {

	@TempDir
	Path dir;

	@Test
	void configuredSPGetsSignedAssertionWithAttributeClaims() throws Exception {
		SsoTestSetup setup = new SsoTestSetup(dir);
		Router router = new Router(new Context());
		router.attach("jwt/{id}", JwtResource.class);

		// The router template jwt/{id} binds id to j1 and passes rid=r1 on; the test reads only
		// the Location of the response, whose jwt query parameter holds the serialized token.
		Reference redirect = SsoTestSetup.handle(router, Method.GET, "jwt/j1?rid=r1", SsoTestSetup.USER_IP, null).getLocationRef();
		assertTrue(redirect.toString().startsWith("https://app.test/sso?jwt="), redirect.toString());
		SignedJWT jwt = SignedJWT.parse(redirect.getQueryAsForm().getFirstValue("jwt"));
		// The signature must check out against the public key of the setup's signing certificate,
		// so the resource has to sign with the matching private key.
		assertTrue(jwt.verify(new RSASSAVerifier((RSAPublicKey) setup.signingCert.getPublicKey())));
		JWTClaimsSet claims = jwt.getJWTClaimsSet();
		assertEquals("jdoe", claims.getSubject());
		assertEquals("https://app.test/", claims.getAudience().get(0));
		assertEquals("r1", claims.getStringClaim("rid"));
		assertEquals("acme", claims.getStringClaim("tenant"));
		assertEquals("jdoe@example.test", claims.getStringClaim("email"));

		// after logout the client has no SSO session and is sent to the unauthenticated target
		setup.ssoService.logout(setup.ssoService.getUserInfoByIP(SsoTestSetup.USER_IP, true), "test");
		// Without an rid parameter and without a session, the redirect carries no token at all,
		// only the SP's login address.
		assertEquals("https://app.test/login",
				SsoTestSetup.handle(router, Method.GET, "jwt/j1", SsoTestSetup.USER_IP, null).getLocationRef().toString());
	}
}
