/*
 * Runs as a background job that picks or creates a challenge token for one user entry and hands it
 * to the auth processor. run() takes a per-user access lock, borrows a connection and calls
 * prepareToken(). prepareToken() deletes expired token values, reuses a still-fresh one or adds a
 * new one. run() then reports the token's timestamp joined to a new random key string, together
 * with the token key and the token attribute name. Any exception goes to onChallengeTokenFailed
 * instead, and finally blocks return the connection and drop the lock on both paths.
 */
package cz.drabevex.sso.services.auth.impl;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;

import cz.drabevex.libs.crypto.RandomKeyGenerator;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.sso.services.ChallengeTokenAuthProcessor;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.LoggingContext;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Prepares authentication token for user identified by DN.
 * Prepared token is passed to the auth processor as a challenge.
 */
public class LDAPPrepareChallengeTokenTask implements Runnable {

  /**
   * Static, so one generator is shared by every task instance and every thread running them.
   */
  private static final RandomKeyGenerator keyGenerator = new RandomKeyGenerator();
  private final LDAPConnector connector;
  private final String userFDN;
  private final ChallengeTokenAuthProcessor authProcessor;
  
  /**
   * Both limits are compared with AuthToken.age(), so they use its unit; minTokenValidity is the
   * least remaining lifetime a token must have to be reused.
   */
  private final long maxTokenAge;
  private final long minTokenValidity;

  
  /**
   * Log prefix built from this instance's hashCode in hex, so debug lines from tasks running at
   * the same time can be told apart.
   */
  private final String id = "challenge token task #"+Integer.toHexString(hashCode())+" ";
  public String getId() { return id; }
  
  private final LoggingContext loggingContext;

  public LDAPPrepareChallengeTokenTask(
      LDAPConnector connector, 
      String userFDN, 
      ChallengeTokenAuthProcessor authProcessor, 
      LoggingContext loggingContext,
      long maxTokenAge,
      long minTokenValidity
  ) {
    this.connector = connector;
    this.userFDN = userFDN;
    this.authProcessor = authProcessor;
    this.loggingContext = loggingContext;
    this.maxTokenAge = maxTokenAge;
    this.minTokenValidity = minTokenValidity;
  }

  @Override
  public void run() {
    if (loggingContext.isDebugEnabled()) {
      loggingContext.debug(id +"started");
    }
    try {
      // Serialises token work on the same user entry; the matching accessUnlock sits in the outer
      // finally, so it runs whether preparation succeeds or throws.
      connector.accessLock(userFDN);
      // Taken outside the inner try, so a failed fetch never reaches releaseConnection; the
      // exception still falls through to the outer catch and finally.
      LDAPConnection conn = connector.getConnection();
      try {
        if (loggingContext.isDebugEnabled()) {
          loggingContext.debug(id +"preparing challenge token for: "+userFDN);
        }
        AuthToken challengeToken = prepareToken(conn);
        if (loggingContext.isDebugEnabled()) {
          loggingContext.debug(id +"challenge token prepared");
        }
        String timestamp = challengeToken.getTimestamp();
        if (loggingContext.isDebugEnabled()) {
          loggingContext.debug(id +"token timestamp prepared");
        }
        String keyString = keyGenerator.createKeyString(16);
        if (loggingContext.isDebugEnabled()) {
          loggingContext.debug(id +"token keyString prepared");
        }
        String challengeKey = challengeToken.getKey();
        // The first argument joins the token timestamp and the fresh key with a colon, e.g.
        // timestamp "T" and key "K" give "T:K"; the second is the stored token's own key.
        authProcessor.onChallengeTokenPrepared (
            timestamp+":"+keyString,
            challengeKey,
            connector.getTokenAttribute() 
        );
        if (loggingContext.isDebugEnabled()) {
          loggingContext.debug(id +"token handler notified");
        }
      } finally {
        if (loggingContext.isDebugEnabled()) {
          loggingContext.debug(id +"releasing LDAP connection");
        }
        connector.releaseConnection(conn);
      }
    } catch (LDAPException e) {
      // LDAP errors are reported with their own label so the processor can tell them from other
      // exceptions.
      authProcessor.onChallengeTokenFailed("LDAP error", e);
    } catch (Exception e) {
      authProcessor.onChallengeTokenFailed("Exception", e);
    } finally {
      if (loggingContext.isDebugEnabled()) {
        loggingContext.debug(id +"challenge token job unlocking "+userFDN);
      }
      connector.accessUnlock(userFDN);
    }
    if (loggingContext.isDebugEnabled()) {
      loggingContext.debug(id +"challange token job ended");
    }    
  }  
  

  
  /**
   * Reads only objectClass, the token attribute and the user-id attribute, then sorts each stored
   * token by age. If several tokens are fresh enough, the last one enumerated becomes the
   * challenge token.
   */
  private AuthToken prepareToken(LDAPConnection conn) throws LDAPException {
    String tokenAttributeName = connector.getTokenAttribute();
    String auxiliaryClassName = connector.getAuxiliaryClassName();
    String userIdAttributeName = connector.getUserIdAttribute();
    
    LDAPEntry user = conn.read(userFDN, new String[] {
        "objectClass", 
        tokenAttributeName,
        userIdAttributeName
    });  
    
    List<LDAPModification> modList = new ArrayList<LDAPModification>(10);
    
    // remove all expired tokens
    LDAPAttribute tokenAttribute = user.getAttribute(tokenAttributeName);
    LDAPAttribute userIdAttribute = user.getAttribute(userIdAttributeName);
    
    AuthToken challengeToken = null;
    if (tokenAttribute != null) {
      if (loggingContext.isDebugEnabled()) {
        loggingContext.debug(id +"has existing "+tokenAttributeName+" attribute");
      }
      Enumeration<?> tokens = tokenAttribute.getStringValues();
      while (tokens.hasMoreElements()) {
        String tokenString = (String)tokens.nextElement();
        AuthToken token = AuthToken.parse(tokenString);
        // Example with maxTokenAge 100 and minTokenValidity 20: age 120 is deleted, age 90 is past
        // 80 so it is kept but not reused, and age 50 is reused.
        if (token.age() > maxTokenAge) {
          if (loggingContext.isDebugEnabled()) {
            loggingContext.debug(id +"removing expired token "+tokenString);
          }
          modList.add(LDAP.deleteAttr(tokenAttributeName, tokenString));
        } else if (token.age() > maxTokenAge - minTokenValidity) {
          if (loggingContext.isDebugEnabled()) {
            loggingContext.debug(id +"ignoring old token "+tokenString);
          }
        } else {
          if (loggingContext.isDebugEnabled()) {
            loggingContext.debug(id +"reusing existing token "+tokenString);
          }
          challengeToken = token;
        }
      }
    }
    
    if (!modList.isEmpty()) {
      if (loggingContext.isDebugEnabled()) {
        loggingContext.debug(id +"modifications: "+modList.size());
      }
      try {
        // A failed cleanup is logged, not thrown, so a token can still be prepared; result code 16
        // is the standard LDAP noSuchAttribute, meaning the value was already gone.
        conn.modify(userFDN, LDAP.modifyBatch(modList));
      } catch (LDAPException e) {
        if (e.getResultCode() == 16) {
          loggingContext.debug(id +"failed to remove expired token (already deleted "+e.getLDAPErrorMessage()+")");
        } else {
          loggingContext.error(id +"LDAP modify failed while removing expired token attribute value(s): "+LDAP.errorMessage(e));            
        }
      }       
    }
    
    // make sure that user data model is extended
    EDIRUtils.ensureUserSchemaExtension(conn, user, auxiliaryClassName);
    // Cleared so the deletions already sent are not repeated in the second batch, which may only
    // hold the new token value.
    modList.clear();
    
    // if no good token was found, create a new one and add it to the user's entry
    if (challengeToken == null) {
      if (loggingContext.isDebugEnabled()) {
        loggingContext.debug(id +"adding new "+tokenAttributeName+" value");
      }
      // Only reached when no stored token was young enough to reuse.
      challengeToken = AuthToken.create();
      modList.add(LDAP.addAttr(tokenAttributeName, challengeToken.getValue()));
    }
    
    // process modifications - if any
    if (!modList.isEmpty()) {
      if (loggingContext.isDebugEnabled()) {
        loggingContext.debug(id +"modifications: "+modList.size());
      }
      // Unlike the cleanup, a failure here propagates to run() and is reported as a failed
      // challenge.
      conn.modify(userFDN, LDAP.modifyBatch(modList));
    }
    
    // The user id comes from the entry as read before any modification and is set only when that
    // attribute exists.
    if (userIdAttribute != null) {
      challengeToken.setUserId(userIdAttribute.getStringValue());
    }
    
    return challengeToken;
  }
  
}
