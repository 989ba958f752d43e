package cz.drabevex.sso.server.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.util.Base64;
import cz.drabevex.sso.saml.SAMLAssertion;
import cz.drabevex.sso.saml.SAMLException;
import cz.drabevex.sso.saml.SAMLSPService;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.restlet.Context;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.routing.Router;

class SAMLAuthorizationTest {

	@TempDir
	static Path dir;

	private static Router router;

	@BeforeAll
	static void setUp() throws Exception {
		new SsoTestSetup(dir);
		router = new Router(new Context());
		router.attach("saml/auth", SAMLAuhorizationResource.class);
	}

	/** GET saml/auth with an HTTP-Redirect AuthnRequest; returns the action and the decoded SAMLResponse of the POST form. */
	private static String[] authorize(String spEntityId) throws Exception {
		String authnRequest = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"REQ_1\" Version=\"2.0\""
				+ " IssueInstant=\"2024-01-01T00:00:00Z\" AssertionConsumerServiceURL=\"https://sp.test/acs\">"
				+ "<saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + spEntityId + "</saml:Issuer></samlp:AuthnRequest>";
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
			out.write(authnRequest.getBytes(StandardCharsets.UTF_8));
		}
		String query = "SAMLRequest=" + Reference.encode(Base64.encodeBytes(deflated.toByteArray(), 8)) + "&RelayState=rs1";
		Response response = SsoTestSetup.handle(router, Method.GET, "saml/auth?" + query, SsoTestSetup.USER_IP, null);
		assertEquals(Status.SUCCESS_OK, response.getStatus());
		String page = response.getEntity().getText();
		assertTrue(page.contains("name=\"RelayState\" value=\"rs1\""), page);
		Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
		Matcher samlResponse = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(action.find() && samlResponse.find(), page);
		return new String[] { action.group(1), new String(Base64.decode(samlResponse.group(1)), StandardCharsets.UTF_8) };
	}

	@Test
	void configuredSPGetsSignedAssertionOfLoggedInUser() throws Exception {
		String[] post = authorize("https://sp.test/");
		assertEquals("https://sp.test/acs", post[0]);

		// read back by this server's own SP side, which checks the signature against the IdP certificate
		SAMLAssertion assertion = SAMLAssertion.parse("saml://SAMLResponse=" + Reference.encode(Base64.encodeBytes(post[1].getBytes(StandardCharsets.UTF_8), 8)));
		assertEquals("jdoe", assertion.getUid());
		assertEquals("REQ_1", assertion.getRequestId());
		assertEquals("jdoe@example.test", assertion.getAttributes().get("mail").getFirstValue(null));

		String forged = post[1].replace(">jdoe<", ">admin<");
		assertThrows(SAMLException.class, () -> SAMLAssertion.parse("saml://SAMLResponse="
				+ Reference.encode(Base64.encodeBytes(forged.getBytes(StandardCharsets.UTF_8), 8))));

		// a service provider of another entity id refuses the same response
		KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
		SAMLSPService sp = locator.getSamlSPService();
		locator.getConfig().set("saml_sp.entityId", "https://other.test/");
		SAMLSPService other = new SAMLSPService();
		other.configure(locator.getConfig(), locator.getCertificateService(), new Messages());
		locator.setSamlSPService(other);
		try {
			assertThrows(SAMLException.class, () -> SAMLAssertion.parse("saml://SAMLResponse="
					+ Reference.encode(Base64.encodeBytes(post[1].getBytes(StandardCharsets.UTF_8), 8))));
		} finally {
			locator.setSamlSPService(sp);
			locator.getConfig().set("saml_sp.entityId", "https://sp.test/");
		}
	}

	@Test
	void unknownSPGetsFailedResponseWithoutAssertion() throws Exception {
		String[] post = authorize("https://unknown.test/");
		assertTrue(post[1].contains("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed"), post[1]);
		assertFalse(post[1].contains("<saml:Assertion"), post[1]);
	}
}
