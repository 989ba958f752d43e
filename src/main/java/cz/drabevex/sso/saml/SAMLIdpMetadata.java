/*
 * Parses an identity provider's SAML 2.0 metadata XML into its entity ID, its HTTP-Redirect single
 * sign-on location and its signing certificates. The static parse method loads the stream into a
 * DOM document and writes it to the debug log. It then binds a parser to the root EntityDescriptor
 * in the SAML metadata namespace and passes both to read, which fills the fields of a fresh
 * instance. XML, parser, key and I/O exceptions raised on the way are wrapped in a SAMLException
 * whose message names the failing stage.
 */
package cz.drabevex.sso.saml;

import cz.drabevex.xml.XMLElement;
import cz.drabevex.xml.XMLParser;
import cz.drabevex.xml.XMLParserException;
import cz.drabevex.xml.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class holds metadata about SAML IdP
 */
public class SAMLIdpMetadata {
	/**
	 * Namespace URI of XML Digital Signature, used to find the KeyInfo child inside each
	 * KeyDescriptor.
	 */
	private final static String XML_NS_SIGNATURESPEC = "http://www.w3.org/2000/09/xmldsig#";
	private final static Logger log = LoggerFactory.getLogger(SAMLAuthRequest.class);

	/**
	 * Filled by read; redirectLocation stays null when no SingleSignOnService uses the
	 * HTTP-Redirect binding.
	 */
	private String entityId, id, redirectLocation;
	public String getRedirectLocation() {
		return redirectLocation;
	}

	/**
	 * One entry per KeyDescriptor whose use is "signing", in document order; it is empty when
	 * there are none. The getter returns this same list, so changes made through it change this
	 * instance.
	 */
	private List<X509Certificate> signingCertificates = new ArrayList<>();
	public List<X509Certificate> getSigningCertificates() {
		return signingCertificates;
	}
	
	/**
	 * Called only by parse, which leaves every field for read to fill.
	 */
	private SAMLIdpMetadata(){
		
	}
	
	/**
	 * Builds metadata holding only an entity ID, with a null redirect location and no
	 * certificates.
	 */
	public SAMLIdpMetadata(String entityId) {
		this.entityId = entityId;
	}

	/**
	 * Parses metadata XML
	 * 
	 * @param is
	 *          SAML IdP metadata XML stream
	 * 
	 * @return parsed IdP metadata
	 * 
	 * @throws SAMLException
	 *           if metadata parsing failed
	 */
	public static SAMLIdpMetadata parse(InputStream is) throws SAMLException {
		SAMLIdpMetadata ret = new SAMLIdpMetadata();

		try {
			log.debug("Parsing IdP Metadata file.");
			Document doc = XMLUtils.load(is);
			debugLogXml(doc, "SAML IdP Metadata");

			Element root = doc.getDocumentElement();
			// The expected namespace and root element name are handed to the parser here; any
			// XMLParserException it raises is wrapped by the first catch below.
			XMLParser parser = XMLParser.parse(root, "urn:oasis:names:tc:SAML:2.0:metadata", "EntityDescriptor");
			ret.read(doc, parser);

		} catch (XMLParserException | ParserConfigurationException | SAXException e) {
			String msg = "SAML IdP Metadata parsing failed: " + e.getMessage();
			if (log.isDebugEnabled())
				log.debug(msg, e);
			throw new SAMLException(msg, e);

		} catch (XMLSecurityException e) {
			String msg = "SAML IdP Metadata signature check failed: " + e.getMessage();
			if (log.isDebugEnabled())
				log.debug(msg, e);
			throw new SAMLException(msg, e);

		} catch(IOException e){
			String msg = "SAML IdP Metadata XML parsing failed: " + e.getMessage();
			if (log.isDebugEnabled())
				log.debug(msg, e);
			throw new SAMLException(msg, e);
		}

		return ret;
	}

	/**
	 * writes DOM XML to DEBUG logger
	 * 
	 * @param doc
	 *          DOM document
	 * @param docSubject
	 *          subject of the request
	 */
	private static void debugLogXml(Document doc, String docSubject) {
		// The whole document is serialized only when debug logging is on, so normal runs skip the
		// transform.
		if (log.isDebugEnabled()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				XMLUtils.write(doc, baos);
			} catch (TransformerException e) {
				// A failed write is logged, and whatever bytes were already written are still
				// logged below.
				log.debug("err", e);
			}
			String txt = new String(baos.toByteArray(), Charset.forName("utf-8"));
			log.debug(docSubject + ": " + txt);
		}
	}

	/**
	 * parses XML from Metadata document and stores the values
	 * 
	 * @param doc
	 *          DOM document
	 * @param parser
	 *          document parser
	 * @throws XMLParserException
	 *           if parsing fails
	 * @throws XMLSecurityException
	 *           if a signing certificate cannot be read
	 */
	private void read(Document doc, XMLParser parser) throws XMLParserException, XMLSecurityException {

		entityId = parser.attribute("entityID");
		if (log.isDebugEnabled())
			log.debug("Entity ID: '" + entityId + "'");
		
		// The check is a substring test, so a space-separated list such as
		// "urn:oasis:names:tc:SAML:1.1:protocol urn:oasis:names:tc:SAML:2.0:protocol" passes.
		XMLElement idpDescriptor = parser.child("IDPSSODescriptor");
		//Check if IdP Descriptor protocolSupportEnumeration is 'urn:oasis:names:tc:SAML:2.0:protocol'
		if (!(idpDescriptor.attribute("protocolSupportEnumeration").contains("urn:oasis:names:tc:SAML:2.0:protocol"))) {
			throw new XMLParserException("IDPSSODescriptor doesn't support SAML2 protocol!");
		}
		
		//Get redirectLocation
		idpDescriptor.eachChild("SingleSignOnService", (signOnService) -> {
			// Each matching service overwrites the previous one, so the last HTTP-Redirect entry
			// wins. The binding is compared ignoring case.
			if (signOnService.attribute("Binding").equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
				redirectLocation = signOnService.attribute("Location");
			}
		});
		
		if (log.isDebugEnabled())
			log.debug("Redirect Location: '" + redirectLocation + "'");
		
		//Get certificates
		List<XMLElement> keyDescriptors = idpDescriptor.list("KeyDescriptor");
		for (XMLElement keyDescriptor : keyDescriptors) {
			// Only descriptors marked "signing" (in any case) add a certificate; for example,
			// "encryption" descriptors are skipped.
			if (keyDescriptor.attribute("use").equalsIgnoreCase("signing")) {
				// The ds:KeyInfo element is wrapped for Santuario, with the KeyDescriptor's
				// namespace URI passed as the base URI argument.
				KeyInfo keyInfo = new KeyInfo(keyDescriptor.child(XML_NS_SIGNATURESPEC,"KeyInfo").element(), keyDescriptor.element().getNamespaceURI());
				X509Certificate cert = keyInfo.getX509Certificate(); 
				signingCertificates.add(cert);
			}
		}
	}

	public String getEntityId() {
		return entityId;
	}

	public String getId() {
		return id;
	}
}
