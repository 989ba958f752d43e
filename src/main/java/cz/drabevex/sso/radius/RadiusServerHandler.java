/*
 * Decodes RADIUS accounting requests received by Netty with the shared secret and maps them onto
 * SSO sessions. START and interim updates first try to keep an existing session alive; when that
 * fails, they start asynchronous uid authentication. A STOP logs out the user found on the
 * packet's Framed-IP-Address. An Accounting-Response is written only after one of these three
 * status types is handled without a RequestFormatException. Malformed packets, undecodable packets
 * and other status types get no reply. The logging MDC is set at the start of each message and its
 * app-context key is removed in a finally block.
 */
package cz.drabevex.sso.radius;

import cz.drabevex.sso.services.ClientInfo;
import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.SSOService;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.UserUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Iterator;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.dictionary.DefaultDictionary;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;

/**
 * Jboss Netty message handler.
 * 
 * Handles RADIUS requests and logins using the provided {@link SSOService}.
 */
class RadiusServerHandler extends SimpleChannelUpstreamHandler {

	private final static Logger log = LoggerFactory.getLogger(RadiusServerHandler.class);
	private final String serverId;
	private final String sharedSecret;
	private final DirectoryConnector connector;
	private final SSOService ssoService;
	private final List<String> lookupAttributes;
	/**
	 * When true, a STOP also logs out a session on that IP that was not authenticated through
	 * RADIUS.
	 */
	private final boolean logoutAll;

	RadiusServerHandler(String serverId, SSOService ssoService, String sharedSecret, List<String> lookupAttributes, DirectoryConnector connector, boolean logoutAll) {
		this.serverId = serverId;
		this.sharedSecret = sharedSecret;
		this.connector = connector;
		this.ssoService = ssoService;
		
		// A null list falls back to the connector's manual login attributes.
		if (lookupAttributes != null)
			this.lookupAttributes = lookupAttributes;
		else
			this.lookupAttributes = connector.getManualLoginAttributes();
		
		this.logoutAll = logoutAll;
	}
	
	
	
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent evt) {
    	try {
			// This is set before decoding, so parse and decode failures are also logged with the
			// client IP.
			setLoggingContext(evt, "radius");
			ChannelBuffer buf = (ChannelBuffer) evt.getMessage();
	
			if (log.isDebugEnabled())
				log.debug(serverId + " - received RADIUS packet: " + buf.readableBytes() + " byte(s)");
	
			try {
				// The packet is decoded with the default dictionary and the shared secret. A
				// malformed stream raises IOException and a failed decode raises RadiusException;
				// both are only logged and no reply is sent.
				AccountingRequest request = (AccountingRequest) RadiusPacket
						.decodeRequestPacket(DefaultDictionary
								.getDefaultDictionary(),
								new ByteArrayInputStream(buf.array(), buf
										.arrayOffset(), buf.readableBytes()),
								sharedSecret);
				int statusType = request.getAcctStatusType();
				processRequest(statusType, request, ctx, evt);
			} catch (IOException e) {
				if (log.isDebugEnabled())
					log.debug(serverId + " - error parsing RADIUS packet");
			} catch (RadiusException e) {
				if (log.isDebugEnabled())
					log.debug(serverId + " - error decoding RADIUS packet: "
							+ e.getMessage());
			}
		} finally {
			// The finally block runs on every path, including decode failures.
			resetLoggingContext();
		}
    }

	private void processRequest(int statusType, AccountingRequest request, ChannelHandlerContext ctx, MessageEvent evt) {
		if (log.isDebugEnabled())
			log.debug(serverId + " - packet: " + request);
		if (log.isDebugEnabled()) {
			List<?> attrs = request.getAttributes();
			for (Object attr : attrs) {
				if (attr instanceof RadiusAttribute)
					log.debug("(" + ((RadiusAttribute) attr).getAttributeType()
							+ ") " + attr.toString());
				else
					log.debug(attr.toString());
			}
		}
		SocketAddress remoteAddress = evt.getRemoteAddress();
		
		try {
			// START and interim updates take the same path: keep the session alive or
			// authenticate, then reply at once.
			if (statusType == AccountingRequest.ACCT_STATUS_TYPE_START || statusType == AccountingRequest.ACCT_STATUS_TYPE_INTERIM_UPDATE) {
				UserInfo userInfo = readUserInfo(request);
				updateUser(userInfo);
				sendResponse(ctx, remoteAddress, request);
			} else if (statusType == AccountingRequest.ACCT_STATUS_TYPE_STOP) {
				UserInfo userInfo = readUserInfo(request);
				// Logout is keyed on the packet's Framed-IP-Address and User-Name.
				tryLogoutUser(userInfo.getIpAddress(), userInfo.getLoginName(), userInfo);
				sendResponse(ctx, remoteAddress, request);
			} else
				log.warn(serverId + " - Unexpected RADIUS Accounting status received: " + statusType);
		} catch (RequestFormatException e) {
			if (log.isDebugEnabled())
				log.debug(serverId + " - ignoring - " + e.getMessage());
		}
	}

	private UserInfo readUserInfo(AccountingRequest request) throws RequestFormatException {
		// The IP is read first, so a packet missing both required attributes is reported as
		// missing Framed-IP-Address.
		String ipAddress = getIPAddress(request);
		String username = getUsername(request);
		String sessionId = getSessionId(request);
		UserInfo userInfo = new UserInfo(ipAddress);
		userInfo.setDn(new ConnectorDn(connector, username));
		userInfo.setAuthType("L");
		userInfo.setAuthMethod("RADIUS");
		userInfo.setUniqueIP(true);
		userInfo.setClient("RADIUS");
		userInfo.setLoginName(username);
		// The session id gets the "RA:" prefix. When Acct-Session-Id is absent it becomes
		// "RA:unknown-session-id".
		userInfo.setSessionId("RA:" + sessionId); // Radius Accounting
		userInfo.setClientInfo(new ClientInfo());
		userInfo.setUniqueIP(true);
		return userInfo;
	}

	private boolean updateUser(UserInfo userInfo) {
		boolean ret = false;
		boolean keepalive = false;
		if (log.isDebugEnabled())
			log.debug(serverId + " - trying to keep alive existing user...");
		// A true result means a session matching the IP, connector id and login name was
		// refreshed.
		keepalive = ssoService.keepAlive(userInfo.getIpAddress(), userInfo.getConnectorID(), userInfo.getLoginName());
		if (!keepalive) {
			if (log.isDebugEnabled())
				log.debug(serverId + " - existing userinfo not found -> trying to authenticate user: " + userInfo.getLoginName());
			connector.uidAuthAsync(userInfo.getLoginName(), lookupAttributes, new RadiusAuthProcessor(serverId, ssoService, userInfo));
			ret = false;
		} else {
			log.debug(serverId + " - keepalive successfull");
			ret = true;
		}
		return ret;
	}

	/**
	 * Builds an Accounting-Response with the request's identifier. The response authenticator is
	 * computed by tinyradius from the request and the shared secret.
	 */
	private void sendResponse(
			ChannelHandlerContext ctx,
			SocketAddress remoteAddress, AccountingRequest request) {
		// send response
		ByteArrayOutputStream os = new ByteArrayOutputStream(1500);

		// create response packet
		RadiusPacket resp = new RadiusPacket(RadiusPacket.ACCOUNTING_RESPONSE,
				request.getPacketIdentifier());

		// Proxy-State attributes must be echoed back in the reply under the RADIUS standard.
		copyProxyState(request, resp);
		
		try {
			resp.encodeResponsePacket(os, sharedSecret, request);
		} catch (IOException e) {
			// If encoding fails, the bytes in the buffer so far are still written below.
			if (log.isDebugEnabled())
				log.debug(serverId + " - error encoding RADIUS response packet", e);
		}

		byte[] data = os.toByteArray();

		// send response
		ctx.getChannel().write(ChannelBuffers.wrappedBuffer(data),
				remoteAddress);
	}

	private boolean tryLogoutUser(String ipAddress, String username, UserInfo userInfo) {
		boolean ret = false;
		UserInfo currentUser = ssoService.getUserInfoByIP(ipAddress, true);
		if (currentUser != null) {
			// Logout and forced disconnect are both keyed on the IP and, for a RADIUS user, the
			// user name, not on the session id in the STOP.
			boolean radiusUser = UserUtils.isRadiusAuthenticated(currentUser);
			// Trace: a RADIUS session on the IP is logged out only when the user names match
			// exactly (equals is case-sensitive). A non-RADIUS session is logged out only when
			// logoutAll is true, and then regardless of the name. When logoutAll is false and the
			// session is non-RADIUS, nothing happens.
			if ((logoutAll || radiusUser) && (!radiusUser || username.equals(currentUser.getLoginName()))) {
				ssoService.logout(currentUser, "LOGOUT");
				// After the logout, the session on this IP is also forcibly disconnected.
				ssoService.forceDisconnect(ipAddress);
				ret = true;
			} else {
				if (log.isDebugEnabled()) {
					log.debug(serverId + " - failed to logout RADIUS '" + username + "'@" + ipAddress + " - logout: " + userInfo + " current: " + currentUser);
					ret = true;
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug(serverId + " - ignoring RADIUS logout '" + username + "'@" + ipAddress + " - no user logged in");
				ret = true;
			}
		}
		return ret;
	}

	
	private String getUsername(AccountingRequest request) throws RequestFormatException {
		RadiusAttribute attr = request.getAttribute(Constants.RADIUS_USER_NAME);
		if (attr != null)
			return attr.getAttributeValue();
		
		// User-Name is attribute type 1; without it the packet cannot be tied to a login.
		throw new RequestFormatException("RADIUS packet is missing required User-Name (1) attribute!", Constants.RADIUS_USER_NAME, "User-Name");
	}
	
	private String getIPAddress(AccountingRequest request) throws RequestFormatException {
		RadiusAttribute attr = request
				.getAttribute(Constants.RADIUS_FRAMED_IP_ADDRESS);
		
		if (attr == null)
			throw new RequestFormatException("RADIUS packet is missing required Framed-IP-Address (8) attribute!", Constants.RADIUS_FRAMED_IP_ADDRESS, "Framed-IP-Address");
		
		return attr.getAttributeValue();
	}

	/**
	 * This is optional, unlike User-Name and Framed-IP-Address, so it never throws.
	 */
	private String getSessionId(AccountingRequest request) {
		RadiusAttribute attr = request
				.getAttribute(Constants.RADIUS_ACCT_SESSION_ID);
		if (attr == null)
			return "unknown-session-id";
		
		return attr.getAttributeValue();
	}
	
	private void copyProxyState(RadiusPacket request, RadiusPacket answer) {
		// Type 33 is Proxy-State; each one is added to the answer in the order it appears in the
		// request.
		List<?> proxyStateAttrs = request.getAttributes(33);
		Iterator<?> i = proxyStateAttrs.iterator();
		while (i.hasNext()) {
			RadiusAttribute proxyStateAttr = (RadiusAttribute) i.next();
			answer.addAttribute(proxyStateAttr);
		}
	}

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		if (log.isDebugEnabled())
			log
					.debug(serverId + " - error receiving RADIUS packet", e
							.getCause());
    }
    
	// logging context
	protected void setLoggingContext(MessageEvent evt, String contextId) {
		// wasSet records whether the context was already "radius", so the request line below is
		// logged only once per context.
		boolean wasSet = contextId.equals(MDC.get("app-context"));
		MDC.put("app-context", contextId);
		
		// add IP parameter
		String clientIP = getIPAddress(evt.getRemoteAddress());
		MDC.put("clientIP", clientIP);

		// log only the first time
		if (log.isDebugEnabled() && !wasSet) {
			log.debug(contextId.toUpperCase() + " request from " + getIPAddressAndPort(evt.getRemoteAddress()) + " to " + getIPAddressAndPort(evt.getChannel().getLocalAddress()));
		}
	}

	private String getIPAddress(SocketAddress addr) {
		// Non-inet addresses fall back to toString.
		if (addr instanceof InetSocketAddress) {
			return ((InetSocketAddress)addr).getAddress().getHostAddress();
		} else
			return addr.toString();
	}

	private String getIPAddressAndPort(SocketAddress addr) {
		if (addr instanceof InetSocketAddress) {
			InetSocketAddress inetAddr = (InetSocketAddress)addr; 
			return inetAddr.getAddress().getHostAddress() + ":" + inetAddr.getPort();
		} else
			return addr.toString();
	}

	protected void resetLoggingContext() {
		// With app-context removed, the next message sees wasSet false and logs its request line
		// again.
		MDC.remove("app-context");
	}
	
}
