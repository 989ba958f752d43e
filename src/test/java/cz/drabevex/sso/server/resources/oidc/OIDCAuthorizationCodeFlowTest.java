package cz.drabevex.sso.server.resources.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;

import cz.drabevex.sso.oidc.OIDCService;
import cz.drabevex.sso.server.resources.SsoTestSetup;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Form;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.routing.Router;

class OIDCAuthorizationCodeFlowTest {

	@TempDir
	Path dir;

	private Map<?, ?> token(Restlet root, String code, String secret) throws Exception {
		Form form = new Form();
		form.add("grant_type", "authorization_code");
		form.add("code", code);
		form.add("redirect_uri", "https://rp.test/cb");
		form.add("client_id", "client1");
		form.add("client_secret", secret);
		String json = SsoTestSetup.handle(root, Method.POST, "oidc/oauth2/token", SsoTestSetup.USER_IP, form.getWebRepresentation())
				.getEntity().getText();
		return new ObjectMapper().readValue(json, Map.class);
	}

	private Map<?, ?> postUserinfo(Restlet root, String accessToken) throws Exception {
		Request request = new Request(Method.POST, "http://127.0.0.1/oidc/oauth2/userinfo");
		request.getResourceRef().setBaseRef("http://127.0.0.1/");
		request.setChallengeResponse(new ChallengeResponse(ChallengeScheme.HTTP_OAUTH_BEARER));
		request.getChallengeResponse().setRawValue(accessToken);
		Response response = new Response(request);
		root.handle(request, response);
		return new ObjectMapper().readValue(response.getEntity().getText(), Map.class);
	}

	@Test
	void idTokenForAuthorizationCodeVerifiesAgainstJwksAndUserinfoAnswersForItsUser() throws Exception {
		new SsoTestSetup(dir);
		Router oidcRouter = new Router(new Context());
		oidcRouter.attach("/oauth2/authorize", AuthorizationResource.class);
		oidcRouter.attach("/oauth2/token", TokenResource.class);
		oidcRouter.attach("/oauth2/jwks", JwksResource.class);
		oidcRouter.attach("/oauth2/userinfo", UserinfoResource.class);
		Router root = new Router(new Context());
		root.attach("oidc", oidcRouter);

		Reference redirect = SsoTestSetup.handle(root, Method.GET, "oidc/oauth2/authorize?response_type=code&client_id=client1&redirect_uri="
				+ Reference.encode("https://rp.test/cb") + "&state=s1&nonce=n1", SsoTestSetup.USER_IP, null).getLocationRef();
		assertTrue(redirect.toString().startsWith("https://rp.test/cb?code="), redirect.toString());
		assertEquals("s1", redirect.getQueryAsForm().getFirstValue("state"));
		String code = redirect.getQueryAsForm().getFirstValue("code");
		// a redirect URI that the client has not registered gets no redirect
		assertNull(SsoTestSetup.handle(root, Method.GET, "oidc/oauth2/authorize?response_type=code&client_id=client1&redirect_uri="
				+ Reference.encode("https://other.test/cb") + "&state=s1", SsoTestSetup.USER_IP, null).getLocationRef());

		assertNull(token(root, code, "wrong").get("id_token"));
		Map<?, ?> tokens = token(root, code, "secret1");
		SignedJWT idToken = SignedJWT.parse((String) tokens.get("id_token"));

		String jwks = SsoTestSetup.handle(root, Method.GET, "oidc/oauth2/jwks", SsoTestSetup.USER_IP, null).getEntity().getText();
		assertFalse(jwks.contains("\"d\""), jwks);
		JWKSet keys = JWKSet.parse(jwks);
		assertTrue(idToken.verify(new RSASSAVerifier(keys.getKeyByKeyId(idToken.getHeader().getKeyID()).toRSAKey())));
		JWTClaimsSet claims = idToken.getJWTClaimsSet();
		assertEquals("jdoe", claims.getSubject());
		assertEquals("client1", claims.getAudience().get(0));
		assertEquals("n1", claims.getStringClaim("nonce"));

		assertEquals("John Doe", postUserinfo(root, (String) tokens.get("access_token")).get("name"));
		assertEquals("unauthorized", postUserinfo(root, new PlainJWT(claims).serialize()).get("error"));
	}

	@Test
	void codeIsAddedToTheQueryOfARedirectUriThatHasOne() {
		assertEquals("https://rp.test/cb?tenant=a&code=c1&state=s1",
				new OIDCService().makeRedirectWithAuthorizationCodeURI("https://rp.test/cb?tenant=a", "s1", "c1"));
	}
}
