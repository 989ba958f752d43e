package cz.drabevex.sso.services.auth.impl;

import cz.drabevex.sso.services.AuthContext;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.LoggingContext;

import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mock authentication method.
 */
public class MockAuthMethod  extends AbstractLDAPAuthMethod {

  public MockAuthMethod(LDAPConnector connector) {
    super(false, connector);
  }

  private static final Logger log = LoggerFactory.getLogger(MockAuthMethod.class);
  
  @Override
  public boolean match(String authId) {
    return authId.startsWith("mock://");
  }

  /**
   * Returns false without calling any failure method on the auth context.
   */
  @Override
  public boolean auth(AuthContext auth, String[] args) {
    boolean ret = false;
    log.error("Mock authentication method not implemented!");    
    return ret;
  }

  @Override
  public String getName() {
    return "Mock";
  }

  @Override
  public boolean isEnabled() {
    return false;
  }
  
  @Override
  public String getSubType(String challengeFDN) {
    return "MOCK";
  }

  /**
   * Writes nothing, so this method adds no client configuration.
   */
  @Override
  public void writeConfig(Writer out, LoggingContext logger) throws IOException {
  }

}
