package cz.drabevex.sso.services.auth.impl;

import com.novell.ldap.LDAPConnection;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.saml.SAMLAssertion;
import cz.drabevex.sso.saml.SAMLException;
import cz.drabevex.sso.services.AuthContext;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.LoggingContext;

import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLAuthMethod extends AbstractLDAPAuthMethod {
  private static final Logger log = LoggerFactory.getLogger(SAMLAuthMethod.class);
  
  private final String samlIdp;
  private final String samlSpEntityId;
  private final String samlAuthIdpRedirectURL;
  private String samlIdpEntityId;

  public SAMLAuthMethod(
		boolean enabled, 
		LDAPConnector connector, 
		Config config, 
		ConfigSection ldapInstance
  ) {
	super(enabled, connector);
    // The provider name from the connector section selects an instance under "samlidps"; if none
    // exists, the redirect URL and IdP entity id stay null.
    samlIdp = ldapInstance.get("samlAuthIdentityProvider");
    samlSpEntityId = config.getSection("saml_sp").get("entityId");
    ConfigSection idp = config.getInstance("samlidps", samlIdp);
    if (idp != null) {
      samlAuthIdpRedirectURL = idp.get("redirectAuthURL");
      samlIdpEntityId = idp.get("samlIdpEntityId");
      // Falls back to the provider's "providerName" when no explicit IdP entity id is configured.
      if (samlIdpEntityId == null) samlIdpEntityId = idp.get("providerName");
    } else {
      samlAuthIdpRedirectURL = null;
      samlIdpEntityId = null;
    }
  }

  @Override
  public boolean match(String authId) {
    return authId.startsWith("saml://");
  }

  /**
   * Process SAML auth request from client.
   */
  @Override
  public boolean auth(AuthContext auth, String[] args) {
    boolean ret = false;

    auth.debug("SAML auth requested");
    
    // Clients that report no OS are rejected before the enabled flag is checked.
    if (auth.getClientOS() == null) {
      auth.failed(false, "Outdated/unknown client version!");  
    } else if (enabled) {
      try {
        SAMLAssertion assertion = SAMLAssertion.parse(args[1]);
        String userId = assertion.getUid();
        String challengeFDN = "saml://"+assertion.getRequestId();
        auth.setAuth("S", challengeFDN);
        // The user lookup by uid attributes runs on the connector's executor; true only means the
        // task was queued.
        connector.getTaskExecutor().execute(new UIDAuthTask(connector, userId, assertion.getUidLDAPAttributtes(), auth));
        ret = true;
      } catch (SAMLException e) {
        auth.failed(false, "SAML authentication failed!", "SAML auth failed! (" + e.getMessage()+")");
      }                  
    } else {
      auth.failed(false, "SAML authentication not enabled!", "SAML authentication not enabled on connector '" + connector.getID()+"'!");
    }            
        
    return ret;
  }

  @Override
	public boolean diagnose(LDAPConnection conn, Messages msgs) {
	   boolean ret = true;
	   
	   return ret;
	}

	@Override
  public String getName() {
    return "SAML";
  }

  @Override
  public boolean finishAuth(
      AuthContext auth, 
      String challengeFDN, 
      String challengeToken, 
      String secretToken, 
      String[] args
  ) {
    boolean ret = false;
    
    try {
      String userDN = challengeFDN;

      // The challenge id is handed to the default finish logic as the user DN; any exception marks
      // the auth failed with its first argument true.
      ret = AbstractAuthMethod.finishAuthDefault(auth, userDN, challengeToken, secretToken, args); 
    } catch (Exception e) {
      auth.failed(true, "Authentication failed!", "Failed to finish SAML authentication for '" + challengeFDN + "'! (" + e.getMessage() + ")");
      if (log.isDebugEnabled()) {
        log.debug("SAML auth failed", e);
      }
    }
    
    return ret;
  }

  @Override
  public String getSubType(String challengeFDN) {
    return "SAML";
  }

  @Override
  public void writeConfig(Writer out, LoggingContext logger) throws IOException {
    // Writes CRLF-terminated key=value lines only when enabled. The redirect URL and IdP entity id
    // are written together, and only when the IdP entity id is known; a missing value is logged as
    // an error instead.
    if (enabled) {
	    if (samlSpEntityId != null) {
	      out.write("samlSpEntityId="+samlSpEntityId+"\r\n");
	    } else {
        logger.error("SAML authentication method is enabled, but no entity ID is set for KeyShield SSO SAML Service Provider!");
	    }
	    if (samlIdpEntityId != null) {
	      out.write("samlAuthIdpRedirectURL="+samlAuthIdpRedirectURL+"\r\n");
	      out.write("samlIdpEntityId="+samlIdpEntityId+"\r\n");
	    } else {
	      logger.error("Configuration error - SAML IDP '"+samlIdp+"' selected for LDAP connector '"+connector.getID()+"' was not found in the configuration!");
	    }
    }
  }

  
}
