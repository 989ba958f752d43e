package cz.drabevex.sso.saml;

import cz.drabevex.libs.util.Base64;
import cz.drabevex.sso.config.SAMLUidMapping;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.xml.XMLElement;
import cz.drabevex.xml.XMLParser;
import cz.drabevex.xml.XMLParserException;
import cz.drabevex.xml.XMLSecurity;
import cz.drabevex.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Obsahuje a zpracovává data XML Response.
 *
 */
public class SAMLAssertion {

    private static final Logger log = LoggerFactory.getLogger(SAMLAuthRequest.class);
 
    private String entityId;
    private String id;
    private String issueInstant;
    /**
     * Trimmed text of Subject/NameID; stays null when the Subject has no NameID, which getUid
     * reports as an error under NAME_ID mapping.
     */
    private String nameId;
	public String getNameId() {
		return nameId;
	}

	public void setNameId(String nameId) {
		this.nameId = nameId;
	}

	public Map<String, SAMLAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, SAMLAttribute> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Keyed by Attribute Name and kept sorted by the TreeMap; a later Attribute with the same Name
	 * replaces an earlier one in read.
	 */
	private Map<String, SAMLAttribute> attributes = new TreeMap<>();
    /**
     * InResponseTo value from SubjectConfirmationData, kept so callers can compare it with the ID
     * of the request they sent.
     */
    private String requestId;
    /**
     * Resolved from the Issuer during read and null before that; an instance built with the public
     * constructor never gets one, so getUid and getUidLDAPAttributtes need an instance returned by
     * parse.
     */
    private SAMLIdentityProviderProfile idp;

    /**
     * Used only by parse, which fills the fields through read.
     */
    private SAMLAssertion() {
        super();
    }
    
    public SAMLAssertion(String entityId) {
    	super();
    	this.entityId = entityId;
    }

    

    /**
     * Provede zpracování XML SAML Authentication Response.
     * @param encodedResp - Base64 kodovaný XML dokument SAML Response
     * @return objekt SAML Assertion
     * @throws SAMLException
     */
    public static SAMLAssertion parse(String encodedResp) throws SAMLException {
        SAMLAssertion ret = new SAMLAssertion();
        Form form = new Form(encodedResp.substring("saml://".length()));
        Parameter samlResponse = form.getFirst("SAMLResponse");
        if (samlResponse == null) {
            throw new SAMLException("SAML Auth Response parsing failed: SAMLResponse parameter not found!");
        }
        String encodedAssertion = samlResponse.getValue();
        // The Response is treated as plain Base64-encoded XML with no inflation step, unlike the
        // request path in SAMLAuthRequest.
        byte[] decodedAssertion = Base64.decode(encodedAssertion);
        
        try (InputStream is = new ByteArrayInputStream(decodedAssertion);) {
            Document doc = XMLUtils.load(is);
            // The document is re-serialised only when debug logging is on, because writing it
            // costs a full transform.
            if(log.isDebugEnabled()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    XMLUtils.write(doc, baos);
                }catch(TransformerException te) {
                    log.debug("err", te);
                }
                String txt = new String(baos.toByteArray(), Charset.forName("utf-8"));
                log.debug("SAML Assertion: "+txt);
            }
            Element root = doc.getDocumentElement();
            XMLParser parser = XMLParser.parse(root, SAML2.XML_NS_PROTOCOL, "Response");
            ret.read(doc, parser);
        } catch (XMLParserException | ParserConfigurationException | SAXException e) {
            String msg = "SAML Auth Response parsing failed: "+e.getMessage();
        	if (log.isDebugEnabled()) {
            	log.debug(msg, e);
            }
            throw new SAMLException(msg, e);
        } catch (XMLSecurityException e) {
            String msg = "SAML Auth Response signature check failed: "+e.getMessage();
        	if (log.isDebugEnabled()) {
            	log.debug(msg, e);
            }
            throw new SAMLException(msg, e);
        }catch(IOException e) {
            String msg = "SAML Auth Response XML parsing failed: "+e.getMessage();
        	if (log.isDebugEnabled()) {
            	log.debug(msg, e);
            }
            throw new SAMLException(msg, e);
        }
        return ret;
    }
    
    private void read(Document doc, XMLParser parser) throws XMLParserException, XMLSecurityException {
        XMLElement issuer = parser.child(SAML2.XML_NS_ASSERTION, "Issuer", "Issuer", "saml:Issuer");
        // The trimmed Issuer text is the IdP entity ID that selects which profile and certificate
        // apply to all later checks.
        entityId = issuer.text().trim();

        if(log.isDebugEnabled()) {
            log.debug("Entity ID: '"+entityId+"'");
        }
        KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
        this.idp = locator.getSamlSPService().getIdentityProviderProfileByEntityId(entityId);

        // An unknown issuer is rejected before the signature check, because without a profile
        // there is no certificate to verify against.
        if (this.idp == null) {
            throw new XMLParserException("Unknown entity ID '" + entityId + "' received in SAML Authentication Response!");
        }
        
        // kontrola podpisu
        XMLSecurity.checkSignature(doc, this.idp.getCert());

        parser.child(SAML2.XML_NS_PROTOCOL, "Status")
            .child("StatusCode")
            .attribute("Value");
        // One Assertion child is read; its ID and IssueInstant are kept as raw strings without
        // further checks.
        XMLElement assertion = parser.child(SAML2.XML_NS_ASSERTION, "Assertion");
        this.id = assertion.attribute("ID");
        this.issueInstant = assertion.attribute("IssueInstant");
        XMLElement subject = assertion.child("Subject");
        // NameID is optional here; when it is absent, nameId stays null.
        if(subject.hasChild("NameID")) {
        	this.nameId = subject.child("NameID").text().trim();
        }
        // Subject confirmation and Conditions must both pass before attributes are collected, so a
        // stale or misdirected assertion yields no attributes.
        verifySubjectConfirmation(subject);

        XMLElement conditions = assertion.child("Conditions");
        verifyConditions(conditions);

        XMLElement attrStatement = assertion.child("AttributeStatement");
        // Each Attribute becomes one SAMLAttribute holding all its AttributeValue texts, trimmed
        // and in document order.
        attrStatement.eachChild("Attribute", attribute -> {
            String name = attribute.attribute("Name");
            String nameFormat = attribute.attribute("NameFormat");

            SAMLAttribute attr = new SAMLAttribute(name, nameFormat);

            attribute.eachChild("AttributeValue", (XMLElement attributeValue) -> {
                String value = attributeValue.text().trim();
                attr.addValue(value);
            });
            this.attributes.put(attr.getName(), attr);
        });
    }
    
    /**
     * The skew is passed negated for NotBefore and positive for NotOnOrAfter, so one profile value
     * moves the two bounds in opposite directions. A current time equal to NotOnOrAfter already
     * counts as expired, while a time before NotBefore counts as not yet valid.
     */
    private void verifyConditions(XMLElement conditions) throws XMLParserException {
        Date notBefore = conditions.timestamp("NotBefore", -this.idp.getMaxAssertionSkew());
        Date notOnOrAfter = conditions.timestamp("NotOnOrAfter", this.idp.getMaxAssertionSkew());
        Date now = Calendar.getInstance().getTime();
        if (now.equals(notOnOrAfter) || now.after(notOnOrAfter)) {
            throw new XMLParserException("SAML Assertion Conditions expired!");
        }
        if (now.before(notBefore)) {
            throw new XMLParserException("SAML Assertion Conditions not yet valid!");
        }
        String spEntityId = KeyShieldServiceLocator.getInstance().getSamlSPService().getEntityId();
        // Every AudienceRestriction must list this SP's entity ID among its Audience values, and
        // with no AudienceRestriction at all the loop passes. For example, restrictions [A, B] and
        // [C] with SP ID A fail on the second one.
        for (XMLElement restriction : conditions.list("AudienceRestriction")) {
            if (restriction.list("Audience").stream().noneMatch(audience -> audience.text().trim().equals(spEntityId))) {
                throw new XMLParserException("SAML Assertion is meant for another audience!");
            }
        }
    }

    /**
     * Only the bearer method is accepted, and the SubjectConfirmationData's NotOnOrAfter, shifted
     * by the profile skew, must still lie in the future.
     */
    private void verifySubjectConfirmation(XMLElement subject) throws XMLParserException {
        XMLElement subjectConfirmation = subject.child("SubjectConfirmation");
        if (!subjectConfirmation.attribute("Method").equals(SAML2.SUBJECTCONFIRMATION_METHOD_BEARER)) {
            throw new XMLParserException("SubjectConfirmation Method must be '" +
                                          SAML2.SUBJECTCONFIRMATION_METHOD_BEARER + "'!");
        }
        XMLElement confirmationData = subjectConfirmation.child("SubjectConfirmationData");
        Date notOnOrAfter = confirmationData.timestamp("NotOnOrAfter", this.idp.getMaxAssertionSkew());
        Date now = Calendar.getInstance().getTime();
        if (now.equals(notOnOrAfter) || now.after(notOnOrAfter)) {
            throw new XMLParserException("SAML Assertion subject confirmation expired!");
        }
        this.requestId = confirmationData.attribute("InResponseTo").trim();
    }
    
    public String getEntityId() {
        return entityId;
    }
    
    public String getId() {
        return id;
    }
    
    public String getIssueInstant() {
        return issueInstant;
    }
    
    public String getRequestId() {
        return requestId;
    }
    
    public SAMLIdentityProviderProfile getIdp() {
        return idp;
    }

    /**
     * Vrací seznam s názvem LDAP atributu pro UID, definovaným
     * v odpovídajícím profilu Identity Providera.
     * @return seznam názvů LDAP atributů
     */
    public List<String> getUidLDAPAttributtes() {
    	// Copies the profile's configured name or names into a new mutable list, so callers can
    	// change it without touching the profile.
    	return new ArrayList<String>(Arrays.asList(this.idp.getUidLDAPAttribute()));
    }
    
    /**
     * The UID comes either from NameID or from the first value of the configured attribute,
     * depending on the profile's mapping; any mapping other than NAME_ID takes the attribute
     * branch.
     */
    public String getUid() throws SAMLException {
    	if(this.idp.getUidMapping() == SAMLUidMapping.NAME_ID) {
    		if(StringUtils.isEmpty(this.nameId)) {
    			throw new SAMLException("IDP configuration '" + this.idp.getDisplayName()+ "' requires NameID for UID mapping, but it was not found in SAML Assertion!");
    		}
			return this.nameId;
    	}else {
    		return getAttribute(this.idp.getUidAttribute());
    	}
    }
    
    /**
     * A missing attribute and an attribute without values fail with separate messages. With
     * several values only the first is returned, so values [u1, u2] yield u1.
     */
    private String getAttribute(String uidAttribute) throws SAMLException {
    	SAMLAttribute val = this.attributes.get(uidAttribute);
    	if(val == null) {
    		throw new SAMLException("IDP configuration '" + this.idp.getDisplayName()+ "' requires attribute with Name '"+uidAttribute+"' , but it was not found in SAML Assertion AttributeStatement!");
    	}
    	if(val.getValues().isEmpty()) {
    		throw new SAMLException("IDP configuration '" + this.idp.getDisplayName()+ "' requires attribute with Name '"+uidAttribute+"' , but it has no value in SAML Assertion AttributeStatement!");
    	}
    	return val.getValues().get(0);
	}

}
