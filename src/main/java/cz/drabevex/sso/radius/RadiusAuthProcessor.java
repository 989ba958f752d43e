/*
 * Callback for a manual authentication of one prepared UserInfo. On success it fills in the user's
 * DN, directory attributes and authentication time, then logs the user into SSO; on failure it
 * only logs.
 */
package cz.drabevex.sso.radius;

import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.ManualAuthProcessor;
import cz.drabevex.sso.services.SSOService;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.auth.AuthFailedException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadiusAuthProcessor implements ManualAuthProcessor {
	
	private static final Logger log = LoggerFactory.getLogger(RadiusAuthProcessor.class);
	private final String serverId;
	private final SSOService ssoService;
	private final UserInfo userInfo;
	
	RadiusAuthProcessor(String serverId, SSOService ssoService, UserInfo userInfo) {
		this.serverId = serverId;
		this.ssoService = ssoService;
		this.userInfo = userInfo;
	}

	@Override
	public void onManualAuthOK(ConnectorDn userDn, Map<String, Object> attrs) {
		log.info(serverId + " - RADIUS auth: " + userDn.getDn());
		// The record is completed before ssoService.auth, so the login sees the DN, attributes and
		// timestamp from this authentication.
		userInfo.setDn(userDn);
		userInfo.setAttributes(attrs);
		userInfo.setAuthenticatedAt(System.currentTimeMillis());
		try {
			ssoService.auth(userInfo);
		} catch (AuthFailedException e) {
			log.debug(serverId+" - RADIUS auth failed: "+e.getMessage(), e);
		}
	}

	@Override
	public void onManualAuthFailed(String reason, Exception e) {
		// The userInfo is left unchanged on failure; only a debug line with the reason is written.
		log.debug(serverId + " - RADIUS auth failed for user '"+userInfo.getLoginName()+"' : " + reason, e);
	}

}
