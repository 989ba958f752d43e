/*
 * Subclasses the Liferay Netlogon connection manager only to return its own fixed negotiate flags
 * value.
 */
package cz.drabevex.sso.services.auth.impl;

import com.liferay.portal.security.sso.ntlm.internal.NetlogonConnectionManagerImpl;

public class KShieldNetlogonConnectionManager
    extends NetlogonConnectionManagerImpl 
{
  protected int getNegotiateFlags()
  {
    final int negotiateFlags = 1611661311;

    return negotiateFlags;
  }
}
