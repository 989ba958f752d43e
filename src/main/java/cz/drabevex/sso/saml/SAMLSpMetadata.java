/*
 * Parses a service provider's SAML 2.0 metadata XML into its entity ID, whether it asks for signed
 * assertions, and its HTTP-POST assertion consumer service location. The static parse method loads
 * the stream and writes it to the debug log. It then binds a parser to the root EntityDescriptor
 * in the SAML metadata namespace and lets read fill a fresh instance. XML, parser and I/O
 * exceptions are wrapped in a SAMLException.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class holds metadata about SAML SP
 */
public class SAMLSpMetadata {

	private final static Logger log = LoggerFactory.getLogger(SAMLAuthRequest.class);

	/**
	 * acsLocation stays null when no AssertionConsumerService uses the HTTP-POST binding.
	 */
	private String entityId, id, acsLocation;
	/**
	 * False unless the SPSSODescriptor's WantAssertionsSigned attribute equals "true" ignoring
	 * case.
	 */
	private boolean wantAssertionsSigned;
	
	public boolean isWantAssertionsSigned(){
		return wantAssertionsSigned;
	}
	
	public String getAcsLocation(){
		return acsLocation;
	}
	
	private List<X509Certificate> signingCertificates = new ArrayList<>();
	public List<X509Certificate> getSigningCertificates() {
		return signingCertificates;
	}
	
	/**
	 * Called only by parse, which leaves every field for read to fill.
	 */
	private SAMLSpMetadata(){
		
	}
	
	/**
	 * Builds metadata holding only an entity ID, with no ACS location and no signing requirement.
	 */
	public SAMLSpMetadata(String entityId) {
		this.entityId = entityId;
	}

	/**
	 * Parses metadata XML
	 * 
	 * @param is
	 *          SAML SP metadata XML stream
	 * 
	 * @return parsed SP metadata
	 * 
	 * @throws SAMLException
	 *           if metadata parsing failed
	 */
	public static SAMLSpMetadata parse(InputStream is) throws SAMLException {
		SAMLSpMetadata ret = new SAMLSpMetadata();

		try {
			log.debug("Parsing SP Metadata file.");
			Document doc = XMLUtils.load(is);
			debugLogXml(doc, "SAML SP Metadata");

			Element root = doc.getDocumentElement();
			XMLParser parser = XMLParser.parse(root, "urn:oasis:names:tc:SAML:2.0:metadata", "EntityDescriptor");
			ret.read(doc, parser);

		} catch (XMLParserException | ParserConfigurationException | SAXException e) {
			String msg = "SAML SP Metadata parsing failed: " + e.getMessage();
			if (log.isDebugEnabled())
				log.debug(msg, e);
			throw new SAMLException(msg, e);

		} catch (IOException e) {
			String msg = "SAML SP Metadata Response XML parsing failed: " + e.getMessage();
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
		// The document is serialized only at debug level; if writing fails, the partial or empty
		// output is still logged.
		if (log.isDebugEnabled()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				XMLUtils.write(doc, baos);
			} catch (TransformerException e) {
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
	 */
	private void read(Document doc, XMLParser parser) throws XMLParserException {

		entityId = parser.attribute("entityID");
		if (log.isDebugEnabled())
			log.debug("Entity ID: '" + entityId + "'");
		
		XMLElement spDescriptor = parser.child("SPSSODescriptor");
		//Check if SP Descriptor protocolSupportEnumeration is 'urn:oasis:names:tc:SAML:2.0:protocol'
		if (!(spDescriptor.attribute("protocolSupportEnumeration").contains("urn:oasis:names:tc:SAML:2.0:protocol"))) {
			throw new XMLParserException("IDPSSODescriptor doesn't support SAML2 protocol!");
		}
		
		// Comparison ignores case, so "TRUE" also counts; any other value leaves the flag false.
		if(spDescriptor.attribute("WantAssertionsSigned").equalsIgnoreCase("true")){
			wantAssertionsSigned = true;
		}
		
		spDescriptor.eachChild("AssertionConsumerService", (acsService) -> {
			// Services with other bindings are skipped. When several use HTTP-POST, the last one's
			// Location wins.
			if (acsService.attribute("Binding").equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) {
				acsLocation = acsService.attribute("Location");
			}
		});

		if (log.isDebugEnabled())
			log.debug("ACS Location: '" + acsLocation + "'");
	}
	
	public String getEntityId(){
		return entityId;
	}
	public String getId(){
		return id;
	}
}
