/*
 * Holds one OIDC client's settings, read once from a configuration section, and turns a directory
 * user's attributes into claims. The constructor copies each setting into a final field, and the
 * getters expose them to the login page and the token service. setClaims adds the subject and the
 * configured attribute mappings to a JWT being built. fillUserinfo writes a fixed set of standard
 * userinfo claims into a map through setClaim, which drops blank values.
 */
package cz.drabevex.sso.oidc;

import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.config.SAMLAttributeValue;
import cz.drabevex.sso.services.UserInfo;

import io.jsonwebtoken.JwtBuilder;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class OIDCClientProfile {

    private final String id;
    private final String displayName;
    private final String clientId;
    private final String clientSecret;
    private final List<String> redirectUris;
    private final String subjectAttribute;
    private final String nameAttribute;
    private final String preferredUsernameAttribute;
    private final List<SAMLAttributeValue> attributes;
    private final String usernameLabel;
    private final String passwordLabel;
    private final String loginDisclaimer;
    private final String disclaimerStyle;

    /**
     * Any ConfigInvalidException from reading the section propagates, so the caller can report
     * this client and skip it; attributeValues is read as a list of attribute mapping objects.
     */
    public OIDCClientProfile(ConfigSection cs, CertificateService certService) throws ConfigInvalidException {
        id = cs.getInstanceID();
        displayName = cs.get("displayName");
        clientId = cs.get("clientId");
        clientSecret = cs.get("clientSecret");
        redirectUris = cs.getValues("redirectUris");
		usernameLabel = cs.get("usernameLabel");
		passwordLabel = cs.get("passwordLabel");
		loginDisclaimer = cs.get("loginDisclaimer");
		disclaimerStyle = cs.get("disclaimerStyle");

		subjectAttribute = cs.get("subjectAttribute");
		nameAttribute = cs.get("nameAttribute");
		preferredUsernameAttribute = cs.get("preferredUsernameAttribute");
		attributes = cs.getObjects("attributeValues", SAMLAttributeValue.class);
    }

    public String getId() {
        return id;
    }

    public String getClientId() {
        return clientId;
    }
    
    public String getClientSecret() {
    	return clientSecret;
    }

    /**
     * Exact string match against the configured list, so a URI that differs only by a trailing
     * slash or an extra query is rejected.
     */
    public boolean matchRedirectURI(String redirectURI) {
        return redirectUris.contains(redirectURI);
    }

    /**
     * Falls back to the instance id when no display name is configured or it is blank, e.g.
     * displayName "  " with id "crm" yields "crm".
     */
    public String getDisplayName() {
        if (StringUtils.isNotBlank(displayName))
            return displayName;

        return id;
    }

    public List<String> getRedirectUris() {
        return redirectUris;
    }

    public String getSubjectAttribute() {
        return subjectAttribute;
    }

    public String getNameAttribute() {
        return nameAttribute;
    }

    public String getPreferredUsernameAttribute() {
        return preferredUsernameAttribute;
    }

    public List<SAMLAttributeValue> getAttributes() {
        return attributes;
    }
    
    public String getUsernameLabel() {
    	return usernameLabel;
    }
    
    public String getPasswordLabel() {
    	return passwordLabel;
    }

    public String getLoginDisclaimer() {
        return loginDisclaimer;
    }

    public String getDisclaimerStyle() {
        return disclaimerStyle;
    }

    /**
     * Unlike setClaim, this skips only null attribute values, so an empty string is still written
     * as a claim; mappings are applied in list order, and a later mapping with the same claim name
     * replaces an earlier one.
     */
    public void setClaims(JwtBuilder builder, UserInfo user) {
        builder.setSubject(user.getAttribute(subjectAttribute));
        if (attributes != null) {
            for (SAMLAttributeValue attr: attributes) {
                String val = user.getAttribute(attr.getLdapAttribute());
                if (val != null)
                    builder.claim(attr.getName(), val);
            }
        }
    }

    public void fillUserinfo(Map<String, Object> result, UserInfo user) {
        setClaim(result, "sub", user.getAttribute(subjectAttribute));

        setClaim(result, "name", user.getAttribute(nameAttribute));

        setClaim(result, "preferred_username", user.getAttribute(preferredUsernameAttribute));
        
        setClaim(result, "given_name", user.getAttribute("givenName"));

        setClaim(result, "family_name", user.getAttribute("sn"));

        // email_verified is set to true only when a non-blank mail attribute was written, so users
        // without mail get neither claim.
        if (setClaim(result, "email", user.getAttribute("mail")))
        	result.put("email_verified", true);

        setClaim(result, "phone_number", user.getAttribute("telephoneNumber"));
    }

    /**
     * Returns whether the claim was written, so callers can add dependent claims; null, empty and
     * whitespace-only values leave the map untouched and return false.
     */
    public boolean setClaim(Map<String, Object> result, String claim, String value) {
        if (StringUtils.isNotBlank(value)) {
            result.put(claim, value);
            return true;
        }
        return false;
    }

}
