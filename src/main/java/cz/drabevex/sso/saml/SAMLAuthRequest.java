/*
 * Decodes a SAML AuthnRequest sent by a Service Provider, or builds a synthetic one for
 * IdP-initiated login, and keeps its issuer entity ID, ACS URL, ID and IssueInstant.
 * parseURIRequest Base64-decodes the input, first tries to read it as raw-deflated XML and falls
 * back to plain XML, then passes a root named AuthnRequest to read. Parser configuration and SAX
 * failures are only debug-logged, and a wrong root is logged as an error, so a caller can get back
 * an object whose fields are all null and must check them.
 */
package cz.drabevex.sso.saml;

import cz.drabevex.libs.util.Base64;
import cz.drabevex.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Obsahuje a zpracovává data XML Authentication Request.
 *
 */
public class SAMLAuthRequest {

	public static final String XML_NS_SAML_2_0_ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String XML_NS_SAML_2_0_PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";

    private static final Logger log = LoggerFactory.getLogger(SAMLAuthRequest.class);
    
    private String entityId;
    private String assertionConsumerServiceURL;
    private String id;
    private String issueInstant;
    
    /**
     * Used only by parseURIRequest; the fields stay null until read runs.
     */
    private SAMLAuthRequest() {
        super();
    }

    public SAMLAuthRequest(String entityId, String acsURL) {
    	super();
    	this.entityId = entityId;
    	this.assertionConsumerServiceURL = acsURL;
    }
    /**
     * Provede zpracování XML SAML Authentication Request.
     * @param encodedReq - Base64 kodovaný XML dokument
     * @return objekt SAML Authentication Request
     * @throws java.io.IOException
     */
    public static SAMLAuthRequest parseURIRequest(String encodedReq) throws IOException {
        SAMLAuthRequest ret = new SAMLAuthRequest();
        // The decoded bytes are kept so they can be read again from the start if inflation fails.
        byte[] decodedReq = Base64.decode(encodedReq);
        try {
            // Inflater(true) expects raw DEFLATE data with no zlib header; when reading through it
            // fails with an IOException, the same bytes are retried as plain XML.
            InputStream is = new InflaterInputStream(
                    new ByteArrayInputStream(decodedReq),
                    new Inflater(true));
            Document doc;
            try {
                doc = XMLUtils.load(is);
            } catch (IOException e) {
                if(log.isDebugEnabled()) {
                    log.debug("request deflate failed -> try plain XML");
                }
                is = new ByteArrayInputStream(decodedReq);
                try {
                    doc = XMLUtils.load(is);
                } catch (IOException e2) {
                    // request nejde zpracovat ani jako plain XML
                    throw e2;
                }
            }
            if(log.isDebugEnabled()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    XMLUtils.write(doc, baos);
                }catch(TransformerException te) {
                    log.debug("err", te);
                }
                String txt = new String(baos.toByteArray(), Charset.forName("utf-8"));
                log.debug("SAML Request: "+txt);
            }
            Element root = doc.getDocumentElement();
            // The root is accepted by local name alone; a namespace other than the protocol one is
            // only logged, not rejected.
            if("AuthnRequest".equals(root.getLocalName())) {
                if(log.isDebugEnabled()) {
                    if (XML_NS_SAML_2_0_PROTOCOL.equals(root.getNamespaceURI())) {
                        log.debug("found AuthnRequest document root");
                    }
                    else {
                        log.debug("found AuthnRequest with unexpected XML namespace '"+root.getNamespaceURI()+"' instead of '"+XML_NS_SAML_2_0_PROTOCOL+"'!");
                    }
                }
                ret.read(root);
            }else {
                log.error("no AuthnRequest document root found in SAML Request data");
            }
        } catch (ParserConfigurationException e) {
            if(log.isDebugEnabled()) {
                log.debug("SAML Auth Request parsing failed", e);
            }
        } catch (SAXException e) {
            if(log.isDebugEnabled()) {
                log.debug("SAML Auth Request parsing failed", e);
            }
        }
        return ret;
    }
    
    private void read(Element root) {
    	// Issuer is looked up in the assertion namespace first, then by plain and then by prefixed
    	// tag name, so a document parsed without resolved namespaces still yields an entity ID.
    	// Only the first match in document order anywhere below the root is used.
    	Node issuer = root.getElementsByTagNameNS(XML_NS_SAML_2_0_ASSERTION, "Issuer").item(0);
    	if(issuer == null) {
            if(log.isDebugEnabled()) {
                log.debug("Issuer with namespace '"+XML_NS_SAML_2_0_ASSERTION+"' not found in saml:AuthnRequest -> trying to find it without the correct namespace");
            }
            // zkusit najit Issuer jeste bez namespace
            issuer = root.getElementsByTagName("Issuer").item(0);
            if(issuer == null) {
            	issuer = root.getElementsByTagName("saml:Issuer").item(0);
            }
    	}
        if(issuer != null) {
            entityId = issuer.getTextContent().trim();
            if(log.isDebugEnabled()) {
                log.debug("SAMLS SP Entity ID: '"+entityId+"'");
            }
        }else {
            log.error("Issuer tag (with Service Provider Entity ID value) not found in saml:AuthnRequest!");
        }
        // An absent ACS URL is not an error here; the empty value is kept, and the setter lets the
        // caller supply one later.
        assertionConsumerServiceURL = root.getAttribute("AssertionConsumerServiceURL");
        // DOM vraci pro chybejici atribut prazdny retezec
        if(assertionConsumerServiceURL == null || assertionConsumerServiceURL.isEmpty()) {
            if(log.isDebugEnabled()) {
                log.debug("AssertionConsumerServiceURL attribute not found in saml:AuthnRequest!");
            }
        }
    	
        // ID and IssueInstant are likewise empty strings when the attributes are absent.
        id = root.getAttribute("ID");
        issueInstant = root.getAttribute("IssueInstant");

    }
        
    public String getEntityId() {
        return entityId;
    }
    
    public String getAssertionConsumerServiceURL() {
        return assertionConsumerServiceURL;
    }
    
    public String getId() {
        return id;
    }
    
    public String getIssueInstant() {
        return issueInstant;
    }

	public void setAssertionConsumerServiceURL(String assertionConsumerServiceURL) {
		this.assertionConsumerServiceURL = assertionConsumerServiceURL;
	}

	/**
	 * Builds a request with no ID or IssueInstant from the SP profile, using its IdP-side ACS URL.
	 * A profile without IdP-initiated SSO enabled gets a 400 Bad Request ResourceException
	 * instead.
	 */
	public static SAMLAuthRequest idpInitiated(SAMLServiceProviderProfile spp) {
		if(spp.isIdpInitiated()) {
			return new SAMLAuthRequest(spp.getEntityId(), spp.getIdPAcsURL());
		}
		throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST , "IdP-initiated SSO is not enabled for Service Provider profile id: "+spp.getId()+" (Entity ID: "+spp.getEntityId() +")");
	}
    
}
