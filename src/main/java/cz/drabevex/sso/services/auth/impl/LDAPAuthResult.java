/*
 * Collects the outcome of a manual authentication callback so the caller can read it afterwards:
 * the success callback stores the DN and attributes, and the failure callback stores the reason
 * and exception.
 */
package cz.drabevex.sso.services.auth.impl;

import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.ManualAuthProcessor;

import java.util.Map;

/**
 * holds the result reported by manual authenticators
 */
public class LDAPAuthResult
    implements ManualAuthProcessor 
{
  private ConnectorDn userDn;
  private Exception authException;
  private String authMessage;
  private Map<String, Object> attributes;
  
  @Override
  public void onManualAuthOK(ConnectorDn dn, Map<String, Object> attrs)
  {
      this.userDn = dn;
      this.attributes = attrs;
  }
  
  @Override
  public void onManualAuthFailed(String reason, Exception e)
  {
      this.authException = e;
      this.authMessage = reason;
  }
  

  public ConnectorDn getUserDn()
  {
    return userDn;
  }
  public Exception getAuthException()
  {
    return authException;
  }
  public void setAuthException(Exception authException)
  {
    this.authException = authException;
  }
  public String getAuthMessage()
  {
    return authMessage;
  }
  public void setAuthMessage(String authMessage)
  {
    this.authMessage = authMessage;
  }
  
  public boolean isSuccess()
  {
      // Success is judged only by a non-null DN, so a failure callback alone, or a success
      // callback with a null DN, reads as failed.
      return this.userDn != null;
  }

  public Map<String, Object> getAttributes()
  {
    return attributes;
  }
  

}
