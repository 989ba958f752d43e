/*
 * Handles eDirectory challenge logins for one LDAP connector. It claims auth IDs that lack a
 * URL-style scheme, then checks the client version, the enabled flag, the caller's tree and the
 * connector's permission for the challenge FDN. On success it records the auth type and queues a
 * task that prepares the challenge token, copying the token age and validity limits kept here into
 * that task. It also diagnoses the connector's eDirectory schema and, when configured, its access
 * rights.
 */
package cz.drabevex.sso.services.auth.impl;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.util.StringList;
import cz.drabevex.sso.services.AuthContext;
import cz.drabevex.sso.services.ChallengeTokenAuthProcessor;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.LDAPTaskExecutor;
import cz.drabevex.sso.services.LoggingContext;

import java.io.Writer;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EDIRAuthMethod extends AbstractLDAPAuthMethod {
  
  private static final Logger log = LoggerFactory.getLogger(EDIRAuthMethod.class);

  private static final long MIN_TOKEN_VALIDITY = 30; 
  private static final long MIN_TOKEN_AGE = 60; 

  /**
   * The constructor stores this value as given; only the setters below raise values that fall
   * under MIN_TOKEN_AGE or MIN_TOKEN_VALIDITY.
   */
  private long maxTokenAge; 
  private long minTokenValidity;
  private final Set<String> acceptedEDirTrees;
  
  public EDIRAuthMethod(final boolean enabled, final LDAPConnector connector, final long maxTokenAge, final long minTokenValidity, final List<String> trees) {
    super(enabled, connector);
    this.maxTokenAge = maxTokenAge;  
    this.minTokenValidity = minTokenValidity; 
    // Tree names are compared in lower case, so the configured list is kept as a lower-cased set;
    // when this set is null, every tree is accepted.
    this.acceptedEDirTrees = StringList.toLowercaseSet(trees);
  }
  
  /** 
   * returns false on an authId with a URL scheme (e.g. krb5://)
   */
  @Override
  public boolean match(String authId)
  {
      return !authId.matches("^[a-z|0-9|_]+://.*");
  }
  
  
  @Override
  public boolean auth(AuthContext auth, String[] args)
  {
      // Stays false on every rejection path; true only means the challenge task was queued, not
      // that the user is already authenticated.
      boolean ret = false;

      if (log.isErrorEnabled()) auth.debug("eDir authentication requested");
      if (auth.getClientOS() == null)
      {
          auth.failed(false, "Outdated/unknown client version!");
      }
      else if (enabled)
      {
          // args[1] carries the challenge FDN and args[2] the eDirectory tree name the client
          // belongs to.
          final String challengeFDN = args[1];
          final String treeName = args[2];
          
          // The tree check runs before the connector is asked about the FDN, so users from a tree
          // that is not accepted are refused without consulting the connector.
          if (!this.fromAcceptedTree(treeName))
          {
              auth.failed(false, "Access denied!", "Access denied (authentication not allowed for tree '"+treeName+"')!");
          }
          else if (connector.canAuthenticate(challengeFDN))
          {
              auth.setAuth("E", challengeFDN);
              // The auth context serves both as the processor that later receives the token and as
              // the logging context for the task.
              prepareChallengeToken(challengeFDN, auth, auth, connector.getTaskExecutor());
              ret = true;
          }
          else
          {
              auth.failed(false, "Access denied!", "Access denied (authentication not allowed for '"+challengeFDN+"')!");
          }
      }
      else
      {
          auth.failed(false, "eDirectory authentication not enabled!", "eDirectory authentication not enabled on connector '" + connector.getID() + "'!");
      }

      return ret;
  }
  
  public void setMaxTokenAge(final long maxTokenAge)
  {
      // Values below the floor are raised, not rejected: 45 becomes 60, while 90 is kept.
      if (maxTokenAge < MIN_TOKEN_AGE)
      {
          if (log.isDebugEnabled()) log.debug("maxTokenAge < MIN_TOKEN_AGE -> setting to " + MIN_TOKEN_AGE);
          this.maxTokenAge = MIN_TOKEN_AGE;  
      }
      else {
          if (log.isDebugEnabled()) log.debug("maxTokenAge set to " + maxTokenAge);
          this.maxTokenAge = maxTokenAge;
      }
  }
  
  public void setMinTokenValidity(final long minTokenValidity)
  {
      // Same clamping as the token age: 10 becomes 30, 40 stays 40.
      if (minTokenValidity < MIN_TOKEN_VALIDITY)
      {
          if (log.isDebugEnabled()) log.debug("minTokenValidity < MIN_TOKEN_VALIDITY" + "-> setting to " + MIN_TOKEN_VALIDITY);
          this.minTokenValidity = MIN_TOKEN_VALIDITY;  
      }
      else {
          if (log.isDebugEnabled()) log.debug("minTokenValidity set to " + minTokenValidity);
          this.minTokenValidity = minTokenValidity;  
      }
  }
  
  
  private boolean fromAcceptedTree(String tree)
  {
      // Any exception, such as a null tree name reaching trim(), is logged and treated as not
      // accepted.
      try 
      {
          if (this.acceptedEDirTrees == null)
          {
              log.debug("no accepted trees set => allow all trees");
              return true;
          }
          else
          {
              // The incoming name is trimmed and lower-cased to match the stored set, so ' Corp '
              // matches a configured 'CORP'.
              if (!this.acceptedEDirTrees.contains(tree.trim().toLowerCase()))
              {
                  return false;
              }
              else {
                  return true;
              }
          }
      } 
      catch (Exception e)
      {
          log.error("error validating tree name!", e);
          return false;
      }
  }
  
  
  /**
   * queues challenge token preparation task
   */
  public void prepareChallengeToken(final String userFDN, final ChallengeTokenAuthProcessor authProcessor, final LoggingContext loggingCtx,
      final LDAPTaskExecutor executor)
  {
      // The current limits are passed by value, so later setter calls do not change tasks already
      // queued.
      LDAPPrepareChallengeTokenTask task = new LDAPPrepareChallengeTokenTask(connector, userFDN, authProcessor, loggingCtx,   
          this.maxTokenAge, this.minTokenValidity);
      executor.execute(task);
      if (log.isDebugEnabled()) log.debug("queued LDAPPrepareChallengeTokenTask "+task.getId() + "for " + userFDN);
  }
  
  @Override
  public boolean diagnose(final LDAPConnection conn, final Messages msgs)
  {
      boolean ret = true;
      
      // An LDAPException from either check sets the result to false and adds an error under the
      // key 'connector/' plus the connector ID.
      try {
          // check results do not affect the return value
          EDIRUtils.checkEDirSchema(this.connector.getID(), conn, this.connector.getAuxiliaryClassName(),
              this.connector.getNetworkAddressAttribute(), this.connector.getTokenAttribute(), 
              this.connector.getHWTokenAttribute(), this.connector.getHwTokenTempAttribute(),
              this.connector.getHwTokenAuxiliaryClassName(), msgs);
          
          if (this.connector.isValidateAcls()) 
          {
              // Access rights are checked for the identity the diagnostic connection is bound as,
              // under the connector's search base.
              EDIRUtils.checkAccessRights(this.connector.getID(), conn, this.connector.getSearchBase(), conn.getAuthenticationDN(), 
                  this.connector.getNetworkAddressAttribute(), this.connector.getTokenAttribute(), 
                  this.connector.getHWTokenAttribute(), this.connector.getHwTokenTempAttribute(), msgs);
          }
      } catch(LDAPException e)
      {
          msgs.addError("connector/"+this.connector.getID(), 
              "LDAP error '" + LDAP.errorMessage(e) + "' while checking connector '"+this.connector.getID()+"'! Check LDAP settings and manager user access rights.");
          ret = false;
      }
      return ret;
  }

  @Override
  public String getName()
  {
      return "eDir";
  }
  
  
  @Override
  public String getSubType(String challengeFDN)
  {
      return "EDIR";
  }

  @Override
  public void writeConfig(Writer out, LoggingContext logger)
  {
  }

  
}
