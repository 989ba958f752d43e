/*
 * Package-private view of one client connection as the registry uses it: its session id and IP,
 * the user logged in on it, its configuration flags, and operations to send text, authenticate,
 * log out, ping and close.
 */
package cz.drabevex.sso.services.impl.comm;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.services.ClientInfo;
import cz.drabevex.sso.services.DynamicGroup;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.YellowMessageTransport;

import java.util.Optional;

import org.jboss.netty.channel.ChannelFuture;

interface ClientConnection extends YellowMessageTransport {
	
	public abstract String getSessionId();

	public abstract Integer getId();
	
	public abstract String getIdStr();

	public abstract boolean hasUniqueIP();
	
	public abstract String getIPAddress();

	public abstract String getUserFDN();
	
	public abstract ConfigSection getClientConfig();

	public abstract boolean isPingEnabled();
	
	public abstract boolean isRadiusAuthEnabled();

	/**
	 * The registry treats shouldTimeout() only as a nomination and removes the connection only
	 * when timeout() then returns true.
	 */
	public abstract boolean shouldTimeout();

	public abstract boolean timeout();

	public abstract void setUserFDN(String userFDN);

	public abstract UserInfo getUserInfo();
	
	public abstract ClientInfo getClientInfo();

	public abstract ChannelFuture send(String msg);
	
	public abstract void auth(UserInfo user, String string);

	public abstract void logout();

	public abstract void close();
	
	public abstract void onDynamicGroupChanged(Optional<DynamicGroup> dynamicGroup);
	
	/**
	 * A false result makes the registry report the ping as UNAUTHENTICATED.
	 */
	public abstract boolean sendPing();

}
