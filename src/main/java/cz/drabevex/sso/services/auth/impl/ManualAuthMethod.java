package cz.drabevex.sso.services.auth.impl;

import com.google.common.base.Charsets;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.util.Base64;
import cz.drabevex.libs.util.Hex;
import cz.drabevex.sso.services.AuthContext;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.LoggingContext;

import java.io.IOException;
import java.io.Writer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manual (explicit username+password) login.
 */
public class ManualAuthMethod extends AbstractLDAPAuthMethod {
  private static final Logger log = LoggerFactory.getLogger(ManualAuthMethod.class);

  public static final String AUTHTYPE_USERPASS = "userpass://";

  public static final String AUTHTYPE_TOKENPASS = "tokenpass://";

  /**
   * Non-standard auth method requests password directly with DN instead of user ID/name
   */
  public static final String AUTHTYPE_DNPASS = "dnpass://";

  public static final String NAME = "Manual";
  
  private final boolean hwTokenEnabled;

  public ManualAuthMethod(boolean enabled, boolean hwTokenEnabled, LDAPConnector connector) {
    super(enabled, connector);
    this.hwTokenEnabled = hwTokenEnabled;
  }
  
  @Override
  public boolean match(String authId) {
    return authId.startsWith(AUTHTYPE_USERPASS) || 
           authId.startsWith(AUTHTYPE_TOKENPASS) ||
           authId.startsWith(AUTHTYPE_DNPASS);
  }

  @Override
  public boolean auth(AuthContext auth, String[] args) {
    boolean ret = false;
    ConfigSection clientConfig = auth.getClientConfig();
    
    auth.debug("LDAP auth requested");
    // Expects args[1] to hold the auth id with its prefix and args[2] the Base64 encrypted
    // password.
    String authId = args[1];
    boolean tokenAuth = authId.startsWith(AUTHTYPE_TOKENPASS);    

    // Token logins need both the connector flag and the client's "hwTokenEnabled" setting, and are
    // not blocked by the manual-login flag; other logins need only enabled.
    if (tokenAuth && !hwTokenEnabled) {
      auth.failed(false, "HW token authentication not enabled!", "HW token authentication not enabled on connector '" + connector.getID()+"'!");
    } else if (tokenAuth && !clientConfig.getBoolean("hwTokenEnabled")) {
      auth.failed(false, "HW token authentication not enabled!", "HW token authentication not enabled for client configuration '" + clientConfig.getInstanceID()+"'!");     
    } else if (!enabled && !tokenAuth) {
      auth.failed(false, "Manual authentication not enabled!", "Manual authentication not enabled on connector '" + connector.getID()+"'!");
    } else {
      // The whole auth id, prefix included, is used as the challenge identifier.
      String challengeFDN = authId;
      try {
        String encryptedPassword = args[2];
        String password = decryptPassword(auth, encryptedPassword);
        auth.setAuth("L", challengeFDN);
        connector.authUserAsync(challengeFDN, password, auth);
        // True only means the request was handed off; the credential check finishes asynchronously
        // and reports through the auth context.
        ret = true;
      } catch (Exception e) {
        log.error("LDAP authentication failed!", e);
        auth.failed(false, "PKI error!", "PKI error! (" + e.getMessage()+")");
      }     
    }
    return ret;
  }
  
  
  
  /**
   * Base64-decodes the value, decrypts the bytes with the context's PKI object and reads the
   * result as UTF-8. Trace logging prints the encoded and hex forms and the public key.
   */
  public static String decryptPassword(AuthContext auth, String encryptedPassword) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
    byte[] encrypted = Base64.decode(encryptedPassword);
   
    if (log.isTraceEnabled()) {
      log.trace("base64pass: '" + encryptedPassword + "'");
      log.trace("encryptedPass: '" + Hex.encode(encrypted) + "'");
      log.trace("encrypted len: '" + encrypted.length + "'");
      log.trace("publicKey: '" + Hex.encode(auth.getPKI().getEncodedPublicKey())+"'");
    }
    
    byte[] pwd = auth.getPKI().decrypt(encrypted);
    
    return new String(pwd, Charsets.UTF_8);
  }



  @Override
  public String getName() {
    return NAME;
  }

  
  @Override
  public void writeConfig(Writer out, LoggingContext logger) throws IOException {
  }

  /**
   * Example: with login attributes [cn, mail] and user "jo" the result is
   * "(&(objectClass=person)(|(cn=jo)(mail=jo)))"; with only [cn] it is
   * "(&(objectClass=person)(cn=jo))".
   */
  public String makeSearchFilter(String userId) {
    StringBuilder sb = new StringBuilder(200);

    sb.append("(&(objectClass=person)(");

    List<String> manualLoginAttributes = connector.getAuthAttributes(false);
    // With hardware tokens on, the token attribute joins the list, and so does the temporary token
    // attribute when it is not blank, so the same filter finds users by token id.
    if (connector.isHWTokenEnabled()) {
      manualLoginAttributes.add(connector.getHWTokenAttribute());
      String tempAttr = connector.getHwTokenTempAttribute();
      if (StringUtils.isNotBlank(tempAttr)) {
        manualLoginAttributes.add(tempAttr);
      }
    }

    if (manualLoginAttributes.size() == 1) {
      // single user ID attribute
      LDAP.escapeSearchFilterValue(manualLoginAttributes.get(0), sb);
      sb.append("=");
      LDAP.escapeSearchFilterValue(userId, sb);
    } else {
      sb.append('|');
      makeExprList(manualLoginAttributes, userId, sb);
    }

    sb.append("))");

    return sb.toString();
  }
  
  /**
   * Appends an "(attr=value)" expression for each attribute name.
   */
  private static void makeExprList(List<String> attrNames, String value, StringBuilder sb) {
    for (String attrName : attrNames) {
      sb.append("(");
      LDAP.escapeSearchFilterValue(attrName, sb);
      sb.append("=");
      LDAP.escapeSearchFilterValue(value, sb);
      sb.append(")");
    }

  }
  
  @Override
  public String getSubType(String userID) {
    // Null-safe; anything other than a token login counts as a username login.
    if (userID != null && userID.startsWith(AUTHTYPE_TOKENPASS)) return "HWTOKEN";
    return "USERNAME";
  }

  @Override
  public boolean isEnabled() {
    // Counts as enabled when either plain manual login or hardware-token login is switched on.
    return enabled || hwTokenEnabled;
  }

}
