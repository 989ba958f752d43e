/*
 * Turns a parsed SAML authentication request into an HTML page that posts a base64-encoded
 * Response to the Service Provider's ACS URL. authAssertion and failedResponse both resolve the
 * ACS URL and build a shared model with IDs, timestamps, issuer, destination and InResponseTo.
 * Each then renders its per-SP template to UTF-8 bytes and passes them to postPage. authAssertion
 * also finds the NameID and maps the profile's attributes. When the profile asks for it,
 * authAssertion parses the rendered XML, signs the Assertion element and serializes the document
 * again. resolveAcsURL may overwrite the request's ACS URL, so these calls change the request
 * object.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.util.Base64;
import cz.drabevex.sso.config.SAMLAttributeValue;
import cz.drabevex.sso.saml.SAML2;
import cz.drabevex.sso.saml.SAMLAuthRequest;
import cz.drabevex.sso.saml.SAMLException;
import cz.drabevex.sso.saml.SAMLService;
import cz.drabevex.sso.saml.SAMLServiceProviderProfile;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.xml.XMLSecurity;
import cz.drabevex.xml.XMLUtils;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.freemarker.TemplateRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Builds the SAML Response sent to a Service Provider through the HTTP-POST binding. The Response
 * XML comes from the "assertion.ftl" / "failedResponse.ftl" templates and the auto-submitted
 * form from "post.ftl", each with the per-SP override of getSAMLTemplate.
 */
public class SAMLRequestUtils {

	private static final Logger log = LoggerFactory.getLogger(SAMLRequestUtils.class);
	/**
	 * Answers the request with an assertion about the user. NameID is the user's value of the
	 * profile's nameIdAttribute; the Assertion is signed when the profile says so.
	 */
	public static Representation authAssertion(SAMLService samlService, SAMLAuthRequest req, String relayState, UserInfo user,
			boolean spInitiated) throws IOException, TemplateException, SAMLException {
		// A missing profile ends in SAMLException here, because the NameID attribute, the keys,
		// the signing choice and the templates all come from the profile.
		SAMLServiceProviderProfile spp = samlService.getServiceProviderProfileByEntityId(req.getEntityId());
		if (spp == null) {
			throw new SAMLException("No SAML Service Provider with Entity ID '" + req.getEntityId() + "' is configured!");
		}
		// The ACS URL is resolved before the NameID check, so a missing URL fails first, as a 500
		// ResourceException.
		String acsURL = resolveAcsURL(spp, req, spInitiated);

		// Only the first value of a multi-valued attribute becomes the NameID. A blank or missing
		// value stops the login rather than sending an empty Subject.
		String nameId = user.getFirstValue(spp.getNameIdAttribute());
		if (StringUtils.isBlank(nameId)) {
			throw new SAMLException("No value found for NameID attribute '" + spp.getNameIdAttribute() + "' of user '"
					+ user.getScreenName() + "'!");
		}

		Map<String, Object> model = responseModel(samlService, req, acsURL);
		// The Assertion gets its own ID, separate from the responseId set in responseModel.
		model.put("assertionId", SAMLResource.makeUniqueId());
		// The validity window is relative to now: notBefore is moved back by the profile's
		// response skew, and notOnOrAfter is moved ahead by its maximum assertion time.
		model.put("notBefore", SAMLResource.getXMLTimestamp(-spp.getResponseSkew()));
		model.put("notOnOrAfter", SAMLResource.getXMLTimestamp(spp.getMaxAssertionTime()));
		model.put("audience", spp.getEntityId());
		model.put("nameIdFormat", spp.getNameIdFormat());
		model.put("nameId", nameId);
		model.put("authnContext", spp.getAuthnContext());
		model.put("attributes", attributes(spp, user));

		try {
			// The rendered text is parsed back into a DOM because signing works on elements.
			// Malformed template output raises SAXException, which is rethrown as SAMLException.
			Document doc = XMLUtils.load(new ByteArrayInputStream(render(spp, "assertion.ftl", model)));
			if (spp.isSignAssertion()) {
				// Only the first saml:Assertion in the document is signed.
				Element assertion = (Element) doc.getElementsByTagNameNS(SAML2.XML_NS_ASSERTION, "Assertion").item(0);
				if (assertion == null) {
					throw new SAMLException("No saml:Assertion in the response rendered for '" + spp.getId() + "'!");
				}
				// the schema wants ds:Signature right after saml:Issuer
				Node issuer = assertion.getElementsByTagNameNS(SAML2.XML_NS_ASSERTION, "Issuer").item(0);
				// Without an Issuer, the signature is inserted as the first child of the
				// Assertion. The profile chooses between SHA-256 and the default digest.
				XMLSecurity.sign(assertion, issuer != null ? issuer.getNextSibling() : assertion.getFirstChild(), spp.getPrivateKey(),
						spp.getCert(), spp.isSha256());
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The document is serialized after signing, so the bytes posted are the signed ones.
			// The full Response, attribute values included, is logged only at debug level.
			XMLUtils.write(doc, baos);
			if (log.isDebugEnabled()) {
				log.debug("SAML Response for '" + spp.getId() + "': " + baos.toString("UTF-8"));
			}
			return postPage(spp, acsURL, baos.toByteArray(), relayState);
		} catch (ParserConfigurationException | SAXException | TransformerException | XMLSecurityException e) {
			throw new SAMLException("Failed to make SAML assertion for '" + spp.getId() + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Answers the request with an unsigned Response carrying the failure status and message.
	 */
	public static Representation failedResponse(SAMLService samlService, SAMLAuthRequest req, String relayState, String statusMessage)
			throws IOException, TemplateException {
		// Unlike authAssertion, a missing profile is not refused here. resolveAcsURL tolerates a
		// null spp and then keeps the ACS URL the request names.
		SAMLServiceProviderProfile spp = samlService.getServiceProviderProfileByEntityId(req.getEntityId());
		// A request that carries an ID is treated as SP-initiated, so a configured ACS URL
		// replaces the requested one.
		String acsURL = resolveAcsURL(spp, req, req.getId() != null);

		Map<String, Object> model = responseModel(samlService, req, acsURL);
		model.put("statusMessage", statusMessage);
		return postPage(spp, acsURL, render(spp, "failedResponse.ftl", model), relayState);
	}

	/**
	 * A configured ACS URL is used for SP-initiated requests in place of the one the request
	 * names; IdP-initiated requests carry the IdP ACS URL of the profile.
	 */
	private static String resolveAcsURL(SAMLServiceProviderProfile spp, SAMLAuthRequest req, boolean spInitiated) {
		// This writes into req, so any later read of its ACS URL sees the configured value.
		if (spInitiated && spp != null && StringUtils.isNotBlank(spp.getAcsURL())) {
			req.setAssertionConsumerServiceURL(spp.getAcsURL());
		}
		String acsURL = req.getAssertionConsumerServiceURL();
		// A blank URL gives HTTP 500 through ResourceException rather than a SAMLException.
		if (StringUtils.isBlank(acsURL)) {
			throw new ResourceException(Status.SERVER_ERROR_INTERNAL, "No AssertionConsumerServiceURL for SAML Service Provider '"
					+ req.getEntityId() + "'!");
		}
		return acsURL;
	}

	private static Map<String, Object> responseModel(SAMLService samlService, SAMLAuthRequest req, String acsURL) {
		Map<String, Object> model = new TreeMap<String, Object>();
		model.put("responseId", SAMLResource.makeUniqueId());
		model.put("issueInstant", SAMLResource.getXMLTimestamp(0));
		model.put("issuer", samlService.getEntityId());
		model.put("destination", acsURL);
		// InResponseTo is set only when the request has an ID; a request without one leaves it
		// out.
		if (StringUtils.isNotBlank(req.getId())) {
			model.put("inResponseTo", req.getId());
		}
		return model;
	}

	private static List<Map<String, Object>> attributes(SAMLServiceProviderProfile spp, UserInfo user) {
		List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		// With no attributes configured on the profile, or none on the user, the template gets an
		// empty list.
		if (spp.getAttributes() == null || user.getAttributes() == null) {
			return ret;
		}
		for (SAMLAttributeValue attr : spp.getAttributes()) {
			String[] values = user.getAttributeValues(attr.getLdapAttribute());
			// Attributes the user has no value for are skipped rather than sent empty.
			if (values.length == 0) {
				continue;
			}
			Map<String, Object> a = new TreeMap<String, Object>();
			a.put("name", attr.getName());
			// The name format enum is turned into its URN string here, so the template can print
			// it directly.
			a.put("nameFormat", attr.getNameFormat().getValue());
			a.put("type", attr.getType());
			a.put("values", values);
			ret.add(a);
		}
		return ret;
	}

	private static byte[] render(SAMLServiceProviderProfile spp, String templateName, Map<String, Object> model) throws IOException,
			TemplateException {
		StringWriter out = new StringWriter();
		getSAMLTemplate(spp, templateName).process(model, out);
		// The same UTF-8 bytes are either parsed for signing or, in failedResponse, base64-encoded
		// as they are.
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static Representation postPage(SAMLServiceProviderProfile spp, String acsURL, byte[] response, String relayState)
			throws IOException {
		Map<String, Object> model = new TreeMap<String, Object>();
		model.put("acsURL", acsURL);
		// 8: one line, no breaks inside the form value
		model.put("samlResponse", Base64.encodeBytes(response, 8));
		model.put("relayState", relayState);
		// The page template is processed when the representation is written, not here.
		return new TemplateRepresentation(getSAMLTemplate(spp, "post.ftl"), model, MediaType.TEXT_HTML);
	}

	/**
	 * Loads saml/{spId}/templateName when the profile has custom templates, falling back to
	 * saml/templateName.
	 */
	public static Template getSAMLTemplate(SAMLServiceProviderProfile spp, String templateName) throws IOException {
		// Delegates to SAMLResource, so this class and SAMLSPMetadataResource share one template
		// lookup.
		return SAMLResource.getSAMLTemplate(spp, templateName);
	}
}
