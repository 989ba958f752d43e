/*
 * Holds the settings of one configured SAML service provider. The constructor reads them once from
 * a configuration section, and getters expose them. Enum-named options such as the name ID format
 * and the authentication context are turned into their value strings. An IdP-initiated ACS URL is
 * filled in when it is missing. When assertion signing is on, the signing certificate and private
 * key are loaded from the certificate service, and failures there surface as
 * ConfigInvalidException.
 */
package cz.drabevex.sso.saml;

import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.CertificateWithPrivateKey;
import cz.drabevex.sso.config.SAMLAttributeValue;
import cz.drabevex.sso.config.SAMLSignatureAlgorithm;
import cz.drabevex.sso.ex.InvalidParamException;

import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This class represents SAML Service Provider configuration
 * 
 */
public class SAMLServiceProviderProfile {
	
	/**
	 * id is the section's instance ID, while entityId comes from the providerName key.
	 */
	private final String id, entityId, nameIdFormat, nameIdAttribute;
	private final int maxAssertionTime, responseSkew;
	private	final boolean signAssertion;
	private final String authnContext;
	/**
	 * Assigned only when signAssertion is true and otherwise null. Use getCert and getPrivateKey
	 * only for profiles where isSignAssertion is true.
	 */
	private CertificateWithPrivateKey certWithKey;
	private final String loginDisclaimer, loginRedirectURI;
	private final boolean loginEnabled;
	private final String acsURL, idpAcsURL;
	private final List<SAMLAttributeValue> attributes;
	private final boolean enableCustomTemplates;
	private final String usernameLabel, passwordLabel, disclaimerStyle;
	private final boolean idpInitiated;
	private final String displayName;
	private final boolean sha256;
	
	public SAMLServiceProviderProfile(ConfigSection cs,CertificateService certService) throws ConfigInvalidException {
		this.id = cs.getInstanceID();
		this.displayName = cs.get("displayName");
		this.entityId = cs.get("providerName");		
		// An unknown format name makes valueOf throw IllegalArgumentException, which is not a
		// ConfigInvalidException and so is not reported as one.
		this.nameIdFormat = SAMLNameIdFormat.valueOf(cs.get("nameIdFormat")).getValue();
		this.nameIdAttribute = cs.get("nameIdAttribute");
		this.maxAssertionTime = cs.getInt("maxAssertionTime");
		// Fixed at zero rather than read from configuration.
		this.responseSkew = 0;
		this.signAssertion = cs.getBoolean("signAssertion");
		String sigAlg = cs.get("signatureAlgorithm");
		// True only when signatureAlgorithm is set and names SHA256; a null or any other algorithm
		// gives false.
		this.sha256 = sigAlg != null && SAMLSignatureAlgorithm.valueOf(sigAlg) == SAMLSignatureAlgorithm.SHA256;
		this.loginEnabled = cs.getBoolean("samlspEnableLogin");
		this.usernameLabel = cs.get("samlspUsernameLabel");
		this.passwordLabel = cs.get("samlspPasswordLabel");
		this.loginDisclaimer = cs.get("samlspLoginDisclaimer");
		this.disclaimerStyle = cs.get("samlspDisclaimerStyle");
		this.loginRedirectURI = cs.get("samlspLoginRedirectURI");
		this.idpInitiated = cs.getBoolean("samlspIdPInitiated");
		this.enableCustomTemplates = cs.getBoolean("samlspEnableCustomTemplates");
		this.acsURL = cs.get("samlspACSURL");
		// IdP-initiated profiles always get an ACS URL. A blank samlspIdPACSURL falls back to
		// samlspACSURL, and that value is written back into the section.
		if(this.idpInitiated){
			String url = cs.get("samlspIdPACSURL");
			if(StringUtils.isNotBlank(url)){
				this.idpAcsURL = url;
			}else{
				this.idpAcsURL = this.acsURL;
				try{
					// A ConfigValueException from writing back is ignored, and the field keeps the
					// fallback either way.
					cs.set("samlspIdPACSURL", this.acsURL);
				}catch (ConfigValueException e){
					
				}				
			}
		}else{
			// Profiles that are not IdP-initiated get an empty string, not null.
			this.idpAcsURL = "";
		}
		
		this.attributes = cs.getObjects("attributeValues", SAMLAttributeValue.class);
		// As with the name ID format, an unknown context name throws IllegalArgumentException from
		// valueOf.
		this.authnContext = SAMLAuthenticationContext.valueOf(cs.get("authnContext")).getValue();
		
		if(signAssertion){
			String certAlias = cs.get("samlspCertificate");
			// A missing alias is rejected with a localized message before any key store access.
			if(certAlias == null){
				throw new ConfigInvalidException(Localized.msg("cfg.samlsp.err.keystore.notset",id));
			}
			try{
				// The key pair is looked up in the "ca" store under the configured alias. Any of
				// the four key store failures becomes a ConfigInvalidException carrying the
				// profile id, the alias and the cause's message.
				this.certWithKey = certService.getCertificateWithPrivateKey("ca",certAlias);
			}catch(UnrecoverableKeyException | InvalidParamException | KeyStoreException | NoSuchAlgorithmException e){
				throw new ConfigInvalidException(Localized.msg("cfg.samlsp.err.keystore.read",id,certAlias,e.getMessage()));
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getNameIdFormat() {
		return nameIdFormat;
	}

	public String getNameIdAttribute() {
		return nameIdAttribute;
	}

	public int getMaxAssertionTime() {
		return maxAssertionTime;
	}

	public int getResponseSkew() {
		return responseSkew;
	}

	public boolean isSignAssertion() {
		return signAssertion;
	}

	public String getAuthnContext() {
		return authnContext;
	}

	public X509Certificate getCert() {
		return certWithKey.getCertificate();
	}

	public Key getPrivateKey() {
		return certWithKey.getPrivateKey();
	}

	public String getLoginDisclaimer() { 
		return loginDisclaimer;
	}

	public String getLoginRedirectURI() {
		return loginRedirectURI;
	}

	public boolean isLoginEnabled() {
		return loginEnabled;
	}

	public String getAcsURL() {
		return acsURL;
	}

	public List<SAMLAttributeValue> getAttributes() {
		return attributes;
	}

	public boolean customTemplatesEnabled() {
		return enableCustomTemplates;
	}

	public String getUsernameLabel() {
		return usernameLabel;
	}

	public String getPasswordLabel() {
		return passwordLabel;
	}

	public String getDisclaimerStyle() {
		return disclaimerStyle;
	}
	public boolean isIdpInitiated(){
		return idpInitiated;
	}
	public String getDisplayName(){
		// A null or blank display name falls back to the instance ID.
		if(StringUtils.isNotBlank(this.displayName)){
			return this.displayName;
		}
		return this.id;
	}
	public String getIdPAcsURL(){
		return idpAcsURL;
	}
	public boolean isSha256() {
		return sha256;
	}	
}
