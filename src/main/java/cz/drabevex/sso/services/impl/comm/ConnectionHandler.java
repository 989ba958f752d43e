/*
 * Runs one client's side of a line-based text protocol over a Netty 3 channel. Each string message
 * goes to process, which picks a handler by the line's prefix; replies go out through send as
 * CRLF-terminated lines. A state field (START, UNAUTHENTICATED, AUTH_CHALLENGE, AUTHENTICATED,
 * VOICE) decides which commands are accepted. HI WST registers the connection and sends the client
 * config. AUTH hands off to a directory connector's auth method, whose callbacks, RESP and
 * onAuthSuccess finish the login, so HI, AUTH and RESP must come in that order. LOGOUT or a
 * disconnect unwinds the login. Every entry point wraps its work in an MDC logging context that
 * carries the client IP.
 */
package cz.drabevex.sso.services.impl.comm;

import com.codahale.metrics.Timer;
import com.google.common.net.InetAddresses;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.crypto.RandomKeyGenerator;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.util.Base64;
import cz.drabevex.libs.util.StringList;
import cz.drabevex.sso.config.ClientConfig;
import cz.drabevex.sso.config.NATMode;
import cz.drabevex.sso.ex.AppRuntimeException;
import cz.drabevex.sso.ex.PasswdException;
import cz.drabevex.sso.metrics.Metrics;
import cz.drabevex.sso.services.AuthCertService;
import cz.drabevex.sso.services.AuthContext;
import cz.drabevex.sso.services.AuthMethod;
import cz.drabevex.sso.services.ClientInfo;
import cz.drabevex.sso.services.ConfigProvider;
import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.DirectoryConnectorService;
import cz.drabevex.sso.services.DynamicGroup;
import cz.drabevex.sso.services.DynamicGroupService;
import cz.drabevex.sso.services.KShieldFeature;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.PKIService;
import cz.drabevex.sso.services.RoleService;
import cz.drabevex.sso.services.SSOService;
import cz.drabevex.sso.services.URIBaseProvider;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.UserUtils;
import cz.drabevex.sso.services.YellowMessageInfo;
import cz.drabevex.sso.services.YellowMessageService;
import cz.drabevex.sso.services.auth.AuthFailedException;
import cz.drabevex.sso.services.auth.impl.AuthToken;
import cz.drabevex.sso.services.auth.impl.ManualAuthMethod;
import cz.drabevex.utils.IPUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.commons.io.output.StringBuilderWriter;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Serves as the Netty upstream handler for one channel, and also as the AuthContext and
 * ClientConnection that auth methods, the connection registry and other services call back into.
 */
public class ConnectionHandler extends SimpleChannelUpstreamHandler implements ClientConnection, AuthContext {

	private static final Logger log = LoggerFactory.getLogger(ConnectionHandler.class);

	private static final String RESP_OK = "OK";
	private static final String RESP_FAILED = "FAILED";
	/**
	 * Package-visible, unlike the other reply constants, so it can be used outside this class; it
	 * is also the reply that process sends for any line it does not recognise.
	 */
	static final String RESP_UNEXPECTED = "UNEXPECTED COMMAND";
	private static final String RESP_UNLICENSED = "FAILED No license";
	private static final String RESP_INVALID_ARG = "INVALID ARGUMENT";

	private static final Charset utf8 = Charset.forName("utf-8");

	/**
	 * START lasts until the first HI WST greeting. UNAUTHENTICATED means the connection is
	 * registered but has no user. AUTH_CHALLENGE means an AUTH is in progress. VOICE is entered
	 * once and is never left, because every later line goes to the voice handler.
	 */
	private enum ConnectionState {
		START, UNAUTHENTICATED, AUTH_CHALLENGE, AUTHENTICATED, VOICE
	}

	private ConnectionState state = ConnectionState.START;

	private static final RandomKeyGenerator keyGenerator = new RandomKeyGenerator();
	/**
	 * These attribute names are asked of the SSO service by getSsoUserInfo, so the user info
	 * behind HOMEDIR and the certificate replies carries them; sendHomeDir reads x-homedir and
	 * x-principal from this list.
	 */
	private static final String[] CER_ATTRIBUTES = { "x-guid", "mail", "x-principal", "x-homedir", "x-cert-userid1", "x-cert-userid2", "x-cert-userid3" };

	private String userID;
	/**
	 * Holds the user ID from AUTH until a directory callback replaces it with the resolved DN
	 * (onManualAuthOK, setAuth). makeRandomChallengeToken derives the secret from it.
	 */
	private String challengeFDN;
	/**
	 * The challenge sent to the client in a TOKEN line and the secret kept for checking the reply.
	 * Both are handed to finishAuth when RESP arrives.
	 */
	private String challengeToken;
	private String secretToken;
	/**
	 * Starts true and is recomputed by onHi. When it is false, keep-alives, ping results,
	 * hardware-token updates and user lookups are keyed by session instead of by IP, or skipped.
	 */
	private boolean uniqueIP = true;
	/**
	 * Set only by startTls. generateUserAuthCertificate requires it, and it is passed into the
	 * UserInfo snapshot.
	 */
	private boolean tls = false;
	private InetAddress ipAddress;
	private String userFDN;
	private String authType;

	private final ClientInfo clientInfo = new ClientInfo();

	/**
	 * Loaded in onAuth from the per-connector setting. updateUserAddresses needs it to be true.
	 */
	private boolean enableNetworkAddressUpdate = false;
	private boolean pingEnabled = false;

	/**
	 * Read from server config in seconds and compared with whole seconds since the last received
	 * line in shouldTimeout.
	 */
	private final int connectionTimeout;
	/**
	 * Millisecond time of login. It stays 0 until onAuthSuccess sets it, or auth copies it from an
	 * existing user.
	 */
	private long connAuthenticated = 0L;
	/**
	 * Starts at construction time, so a connection that never sends anything still times out
	 * connectionTimeout seconds after the handler was created.
	 */
	private long lastReceive = System.currentTimeMillis();

	private Channel channel;

	private final Server server;
	private final Interface networkInterface;
	private final ConnectionRegistryService connectionRegistry;
	private final PKIService pki;
	private final ConfigProvider configProvider;
	private final YellowMessageService yms;
	private final DirectoryConnectorService ldapService;
	private final SSOService ssoService;
	private final RoleService roleService;
	private final Pattern stationKeyRegex;

	private final Timer getUserInfoTimer;

	private final FileHandler fileHandler = new FileHandlerImpl();
	/**
	 * Lower-cased client IPs that may connect from behind NAT when the NAT mode is DENY. A null
	 * value means every IP is exempt.
	 */
	private final Set<String> natExceptions;

	private VOIPConnectionHandler voiceHandler;

	private AuthMethod authMethod;

	/**
	 * The directory connector ID used for the current login. AUTH may override it with a dsid:
	 * argument, and logout resets it to the interface default.
	 */
	private String ldapConnector;

	/**
	 * Reply to NOOP. It switches to "NOOP OK" after the client sends OPTION NOOPOK.
	 */
	private String noopResp = RESP_OK;
	private ConfigSection clientConfig;

	private String sessionId;

	private Map<String, Object> userAttributes;

	private String authenticationClient;

	/**
	 * Collects all services from the interface's server once. It also reads the timeout, the
	 * optional station-key pattern and the NAT exceptions from server config, so changes to those
	 * take effect only for connections opened later.
	 */
	public ConnectionHandler(Interface networkInterface) {
		getUserInfoTimer = Metrics.instance().timer("conn.get_user_info");
		this.networkInterface = networkInterface;
		server = networkInterface.getServer();
		ssoService = server.getSsoService();
		connectionRegistry = server.getConnectionRegistry();
		configProvider = server.getConfigProvider();
		pki = server.getPkiService();
		yms = server.getYellowMessageService();
		ldapService = server.getLdapService();
		roleService = server.getRoleService();
		Config config = configProvider.getServerConfig();
		connectionTimeout = config.getInt("connectionTimeout");
		String stationKeyRegexStr = config.get("stationKeyRegex");
		if (stationKeyRegexStr != null) {
			stationKeyRegex = Pattern.compile(config.get("stationKeyRegex"));
		} else {
			stationKeyRegex = null;
		}
		natExceptions = configureNatExceptions(config);
		ldapConnector = networkInterface.getDefaultConnector();
	}

	private Set<String> configureNatExceptions(Config config) {
		Set<String> natExceptions = StringList.toLowercaseSet(config.getValues("natExceptions"));
		if (natExceptions == null) {
			natExceptions = new TreeSet<String>();
		} else if (natExceptions.contains("*")) {
			natExceptions = null;
		}
		return natExceptions;
	}

	/**
	 * Each entry point puts these MDC keys in place and removes them in a finally block, so log
	 * lines from shared worker threads do not keep a previous client's IP.
	 */
	private void setLoggingContext() {
		MDC.put("app-context", "client");
		MDC.put("clientIP", getIPAddress());
	}

	private void resetLoggingContext() {
		MDC.remove("app-context");
		MDC.remove("clientIP");
	}

	/**
	 * The pipeline in front of this handler delivers each message as a String, which the cast
	 * relies on. That String is one protocol line.
	 */
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		String cmd = (String) e.getMessage();
		process(cmd);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		Throwable cause = e.getCause();
		if (log.isDebugEnabled() && cause instanceof ClosedChannelException) {
			log.debug("channel closed");
		} else if (log.isDebugEnabled() && (!(cause instanceof IOException) || cause.getMessage() == null || !cause.getMessage().startsWith("Connection reset by peer"))) {
			log.debug("error processing client connection -> disconnect", e.getCause());
		}
		Channel ch = e.getChannel();
		ch.close();
		removeConnection();
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		removeConnection();
	}

	/**
	 * A connection still in START was never added to the registry, because only onGreeting adds
	 * it. So START and VOICE connections only notify the voice handler, if one exists. Every other
	 * state is dropped to UNAUTHENTICATED, the user's network addresses are updated while userFDN
	 * is still set, and the connection is removed from the registry with reason DISCONNECTED.
	 */
	public void removeConnection() {
		try {
			setLoggingContext();
			debug("channel disconnected: " + getIPAddress() + " state: " + state.name());
			if (state == ConnectionState.VOICE || state == ConnectionState.START) {
				if (voiceHandler != null) {
					voiceHandler.diconnected();
				}
			} else {
				state = ConnectionState.UNAUTHENTICATED;
				updateUserAddresses();
				String user = getUserFDN();
				if (user == null) {
					user = "unauthenticated";
				}
				info("removing connection: " + getIPAddress() + " (" + user + ")");
				connectionRegistry.remove(this, "DISCONNECTED");
			}
		} finally {
			resetLoggingContext();
		}
	}

	@Override
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// The channel and remote IP are captured here because getIPAddress, getIdStr and send
		// depend on them for the life of the connection.
		channel = e.getChannel();
		networkInterface.addChannel(channel);
		InetSocketAddress remoteAddr = (InetSocketAddress) channel.getRemoteAddress();
		ipAddress = remoteAddr.getAddress();
		// The session ID is made of "CL:", eight random characters, ":" and the hex channel ID,
		// for example "CL:xxxxxxxx:1a2b". Non-unique-IP clients are looked up by this ID rather
		// than by address.
		sessionId = "CL:" + keyGenerator.createKeyString(8) + ":" + getIdStr();
		try {
			setLoggingContext();
			debug("accepted new connection from " + getIPAddress());
			send("WST READY");
		} finally {
			resetLoggingContext();
		}
	}

	/**
	 * Dispatch goes by prefix in a fixed order, and the order matters. VOICE state takes every
	 * line before any prefix is checked. "OK" counts as a ping reply only when AUTHENTICATED; in
	 * any other state it falls through to UNEXPECTED COMMAND. "quit" is matched ignoring case, but
	 * all other prefixes must be upper case.
	 */
	private void process(String line) {
		try {
			setLoggingContext();
			if (log.isDebugEnabled() || log.isTraceEnabled()) {
				if (state != ConnectionState.AUTHENTICATED && line.startsWith("LOGOUT")) {
					// logout outside an authenticated session is logged at trace level
					trace(" >> " + line);
				} else if (line.startsWith("PASSWD ")) {
					// password arguments are never logged
					debug(" >> PASSWD ***");
				} else {
					// log all other lines as debug
					debug(" >> " + line);
				}
			}

			// lastReceive is updated only after the handler returns normally. A handler that
			// throws leaves the old timestamp, and Netty's exceptionCaught then closes the
			// channel.
			if (state == ConnectionState.VOICE) {
				voiceHandler.process(line);
			} else if (line.startsWith("ERR ")) {
				// The client reports its own error. The text after "ERR " goes to the server error
				// log, then the connection closes once the OK reply has been written.
				error("'" + line.substring(4) + "'");
				send(RESP_OK).addListener(ChannelFutureListener.CLOSE);
			} else if (line.startsWith("HI WST")) {
				onHi(line);
			} else if (line.startsWith("STARTTLS")) {
				if (startTls()) {
					send("STARTTLS OK");
				} else {
					send("STARTTLS FAILED");
				}
			} else if (line.startsWith("VOICE")) {
				onVoice(line);
			} else if (line.startsWith("AUTH ")) {
				onAuth(line);
			} else if (line.startsWith("CLIENT ")) {
				onClientIdentification(line);
			} else if (line.startsWith("FGET ")) {
				// Expects "FGET a b". With fewer than three space-separated parts, indexing args
				// throws, and the exception path closes the connection.
				String[] args = parseCommandLine(line);
				fileHandler.get(this, args[1], args[2]);
			} else if (line.startsWith("LOGOUT")) {
				onLogout();
			} else if (line.startsWith("OK") && state == ConnectionState.AUTHENTICATED) {
				pingResponse();
			} else if (line.startsWith("NOOP")) {
				// With a shared IP the registry cannot tell clients apart by address, so
				// keep-alives are recorded only for unique-IP connections. The NOOP reply is still
				// sent either way.
				if (hasUniqueIP()) {
					connectionRegistry.onConnKeepAlive(getIdStr(), getIPAddress());
				}
				send(noopResp);
			} else if (line.startsWith("PING")) {
				if (hasUniqueIP()) {
					connectionRegistry.onConnKeepAlive(getIdStr(), getIPAddress());
				}
			} else if (line.startsWith("ENABLE PING")) {
				pingEnabled = true;
			} else if (line.startsWith("HWTOKEN ")) {
				onHWToken(line);
			} else if (line.startsWith("PASSWD ")) {
				onPasswd(line);
			} else if (line.startsWith("CHKPASS ")) {
				onPasswordCheck(line);
			} else if (line.startsWith("RESP ")) {
				onChallengeResp(line);
			} else if (line.startsWith("OPTION ")) {
				onOption(line);
			} else if (line.startsWith("GET USERINFO ")) {
				onGetUserinfo(line);
			} else if ("quit".equalsIgnoreCase(line)) {
				send(RESP_OK).addListener(ChannelFutureListener.CLOSE);
			} else {
				send(RESP_UNEXPECTED);
			}
			lastReceive = System.currentTimeMillis();
		} finally {
			resetLoggingContext();
		}
	}

	/**
	 * The SslHandler is inserted first in the pipeline so it decrypts before the line decoding
	 * further down. Its second argument, true, is Netty's startTls flag: the first write after
	 * insertion is left unencrypted, so the STARTTLS OK sent by process reaches the client in
	 * plain text before the handshake begins.
	 */
	private boolean startTls() {
		SSLContext ctx = networkInterface.getSslContext();
		if (ctx != null) {
			SSLEngine engine = ctx.createSSLEngine();
			engine.setUseClientMode(false);
			engine.setNeedClientAuth(false);
			getConnection().getPipeline().addFirst("tls", new SslHandler(engine, true));
			tls = true;
			return true;
		} else {
			debug("TLS not configured on this interface.");
		}
		return false;
	}

	/**
	 * Switches the connection into voice mode for good. The new handler gets the full split
	 * command line, including "VOICE" at index 0.
	 */
	private void onVoice(String line) {
		state = ConnectionState.VOICE;
		voiceHandler = new VOIPConnectionHandler(this);
		String[] args = parseCommandLine(line);
		voiceHandler.start(args);
	}

	/**
	 * Expects "HI WST <client-ip> [NON-UNIQUE]"; args[2] is the address the client sees for
	 * itself. The connection is refused if that address is missing, if the peer is an IPv6
	 * link-local address, or if the NAT mode is DENY, the addresses differ and the peer IP is not
	 * an exception. Otherwise the config and greeting go out, in that order, because onGreeting
	 * reads the clientConfig field that getClientConfig sets.
	 */
	private void onHi(String line) {
		String[] args = parseCommandLine(line);
		if (args.length < 3) {
			error("Client didn't report it's IP address!");
			failed(false, "Client didn't report it's IP address!", null);
		} else {
			String reportedAddress = args[2];
			reportedAddress = IPUtils.normalizeIPAddress(reportedAddress);

			if (ipAddress instanceof Inet6Address && ipAddress.isLinkLocalAddress()) {
				error("Link local address IPv6 clients not allowed! (" + getIPAddress() + " != " + reportedAddress + ")");
				failed(false, "Link local address IPv6 clients not allowed!", null);
			} else {
				NATMode natMode = networkInterface.getNatMode();
				uniqueIP = isUniqueIP(args, reportedAddress, getIPAddress(), natMode);
				if (natMode == NATMode.DENY && !uniqueIP && natExceptions != null && !natExceptions.contains(getIPAddress())) {
					error("Client behind NAT not allowed! (" + getIPAddress() + " != " + reportedAddress + ")");
					failed(false, "Client behind NAT not allowed!", null);
				} else {
					getClientConfig();
					sendClientConfig();
					onGreeting();
				}
			}
		}
	}

	private static boolean isUniqueIP(String[] args, String reportedAddress, String connectionAddress, NATMode natMode) {
		boolean forceNonUnique = args.length == 4 && "NON-UNIQUE".equals(args[3]);
		return !forceNonUnique && natMode != NATMode.FORCE && reportedAddress.equals(connectionAddress);
	}

	/**
	 * Besides returning the section, this stores it in clientConfig, which sendClientConfig,
	 * onGreeting, onPasswd and getUserInfo read later. It throws instead of returning null when
	 * the interface has no client section.
	 */
	@Override
	public ConfigSection getClientConfig() {
		clientConfig = ClientConfig.getClientConfig(configProvider.getServerConfig(), networkInterface.getId());
		if (clientConfig == null) {
			throw new AppRuntimeException("No client configuration found for interface '" + networkInterface.getId());
		} else {
			return clientConfig;
		}
	}

	/**
	 * Ignored unless the state is UNAUTHENTICATED, that is, after HI and before AUTH. Fields are
	 * positional and optional: "CLIENT version os osVersion hostname". The hostname is
	 * URL-decoded, and the station key is then derived from it.
	 */
	private void onClientIdentification(String line) {
		if (state == ConnectionState.UNAUTHENTICATED) {
			String[] args = parseCommandLine(line);
			if (args.length > 1) {
				clientInfo.setClientVersion(args[1]);
			}
			if (args.length > 2) {
				clientInfo.setClientOS(args[2]);
			}
			if (args.length > 3) {
				clientInfo.setClientOSVersion(args[3]);
			}
			if (args.length > 4) {
				clientInfo.setClientHostname(decodeArg(args[4]));
				setStationKey(clientInfo.getClientHostname());
			}
		}
	}

	/**
	 * Builds the station key from the hostname. With no pattern configured, or no match, the key
	 * is the whole hostname. If the pattern has capture groups, the key is all groups joined
	 * together. For example, pattern "([a-z]+)-pc(\d+)" on "lab-pc12" gives "lab12". If it has no
	 * groups, the key is the whole matched text.
	 */
	private void setStationKey(String hostname) {
		if (stationKeyRegex != null) {
			Matcher matcher = stationKeyRegex.matcher(hostname);
			int groupCount = matcher.groupCount();
			if (matcher.find()) {
				if (groupCount > 0) {
					// A group that did not take part in the match returns null, and
					// StringBuilder.append writes it as "null".
					StringBuilder sb = new StringBuilder(hostname.length());
					for (int i = 0; i < groupCount; i++) {
						sb.append(matcher.group(i + 1));
					}
					clientInfo.setStationKey(sb.toString());
				} else {
					clientInfo.setStationKey(matcher.group());
				}
			} else {
				clientInfo.setStationKey(hostname);
			}
		} else {
			clientInfo.setStationKey(hostname);
		}
	}

	/**
	 * The client config, the API URI base and each auth method's settings are written into one
	 * text buffer, encoded as UTF-8 and then Base64. The IP line goes first. The IDENTIFY and CONF
	 * lines share one write, joined by an embedded CRLF. An IOException only logs an error and
	 * skips both lines.
	 */
	private void sendClientConfig() {
		try (Writer out = new StringBuilderWriter(1000)) {
			clientConfig.write(out, null, 2, configProvider.getServerConfig().getMessages());
			appendURIBase(out);
			appendAuthMethodConfiguration(out);
			String config = Base64.encodeBytes(out.toString().getBytes(utf8), 8);
			if (!uniqueIP) {
				send("IP NON-UNIQUE " + getIPAddress());
			} else {
				send("IP UNIQUE " + getIPAddress());
			}
			send("IDENTIFY\r\n" + "CONF " + config);
		} catch (IOException e) {
			error("Failed to send client configuration!", e);
		}
	}

	private void appendAuthMethodConfiguration(Writer out) throws IOException {
		for (AuthMethod method : getConnector().getAuthMethods()) {
			method.writeConfig(out, this);
		}
	}

	private void appendURIBase(Writer out) throws IOException {
		URIBaseProvider uprov = KeyShieldServiceLocator.getInstance().getUriBaseProvider();
		// The API base URI depends on which local address the client connected to, so a
		// multi-homed server hands out a URI reachable on that interface.
		out.write("httpsURIBase = " + uprov.getURIBase(KShieldFeature.API, getLocalIP()) + "\r\n");
	}

	private String getLocalIP() {
		SocketAddress localAddr = channel.getLocalAddress();
		String localIP;
		if (localAddr instanceof InetSocketAddress) {
			localIP = ((InetSocketAddress) localAddr).getAddress().getHostAddress();
		} else {
			localIP = localAddr.toString();
			int portSep = localIP.lastIndexOf(':');
			if (portSep > 0) {
				localIP = localIP.substring(1, portSep);
			}
		}
		return localIP;
	}

	/**
	 * Has no effect unless the state is AUTHENTICATED. updateUserAddresses must run before userFDN
	 * and authType are cleared, because it needs both to decide and act. Resetting ldapConnector
	 * makes the next AUTH start from the interface default again.
	 */
	private void onLogout() {
		if (state == ConnectionState.AUTHENTICATED) {
			info("logging out " + userFDN + " from " + getIPAddress());
			state = ConnectionState.UNAUTHENTICATED;
			send(RESP_OK);
			connectionRegistry.logout(this);
			updateUserAddresses();
			userFDN = null;
			authenticationClient=null;
			authType = null;
			ldapConnector = networkInterface.getDefaultConnector();
			setUserAttributes(null);
		}
	}

	/**
	 * A RESP outside AUTH_CHALLENGE is answered with UNEXPECTED COMMAND and leaves the state
	 * UNAUTHENTICATED. If finishAuth returns true, the state is left alone here; in this class
	 * only onAuthSuccess or auth set it to AUTHENTICATED.
	 */
	private void onChallengeResp(String line) {
		if (state == ConnectionState.AUTH_CHALLENGE) {
			String[] args = parseCommandLine(line);
			if (!authMethod.finishAuth(this, challengeFDN, challengeToken, secretToken, args)) {
				state = ConnectionState.UNAUTHENTICATED;
			}
		} else {
			onAuthFailed(RESP_UNEXPECTED);
		}
	}

	/**
	 * Splits on single spaces, so two spaces in a row produce an empty argument, and trailing
	 * empty ones are dropped. For example, "AUTH  x" becomes ["AUTH", "", "x"]. Arguments that may
	 * contain spaces are therefore URL-encoded on the wire.
	 */
	private String[] parseCommandLine(String line) {
		String[] args = line.split(" ");
		return args;
	}

	@Override
	public void onAuthSuccess(String newUserDN) {
		try {
			// A null result from login is read as "no license": the client gets "FAILED No
			// license" and the state goes back to UNAUTHENTICATED.
			UserInfo userInfo = connectionRegistry.login(this, newUserDN);
			if (userInfo != null) {
				connAuthenticated = System.currentTimeMillis();
				state = ConnectionState.AUTHENTICATED;
				sendAuth(userInfo);
				send(RESP_OK);
				info("authenticated " + getIPAddress() + " as " + userFDN);
				yms.sendMessagesToUser(this, userFDN);
				updateUserAddresses();
				updateDynamicGroup(userInfo);
			} else {
				error("No license!");
				onAuthFailed(RESP_UNLICENSED);
			}
		} catch (AuthFailedException e) {
			error(e.getMessage());
			onAuthFailed(RESP_FAILED + " " + e.getMessage());
		}
	}

	/**
	 * Looks up the user's dynamic group, tells the SSO service, and sends the client a SET or
	 * CLEAR line.
	 */
	private void updateDynamicGroup(UserInfo userInfo) {
		DynamicGroupService dynamicGroupService = KeyShieldServiceLocator.getInstance().getDynamicGroupService();
		Optional<DynamicGroup> dynamicGroup = dynamicGroupService.forUser(userInfo);
		onDynamicGroupChanged(userInfo, dynamicGroup);
	}

	/**
	 * The four SETAUTH fields are URL-encoded so that spaces in names do not split arguments. The
	 * link list is reset with LINKS INIT, then one link is added for each role the user has, but
	 * only when that feature has a base URI for the local address.
	 */
	private void sendAuth(UserInfo userInfo) {
		String guid = UserUtils.getGUID(userInfo);
		String displayName = UserUtils.getDisplayName(userInfo);
		send("SETAUTH " + encodeArg(userInfo.getScreenName()) + " " + encodeArg(userInfo.getFDN()) + " " + encodeArg(guid) + " " + encodeArg(displayName));
		send("LINKS INIT");
		URIBaseProvider uprov = KeyShieldServiceLocator.getInstance().getUriBaseProvider();
		String localIP = getLocalIP();
		if (roleService.hasAdminAccess(userInfo.getFDN())) {
			String base = uprov.getURIBase(KShieldFeature.ADMIN, localIP);
			if (base != null) {
				send("LINKS ADD " + encodeArg("link.administration") + " " + encodeArg(base + "static/config.page"));
			}
		}
		if (roleService.hasMessagingAccess(userInfo.getFDN())) {
			String base = uprov.getURIBase(KShieldFeature.MESSAGING, localIP);
			if (base != null) {
				send("LINKS ADD " + encodeArg("link.messaging") + " " + encodeArg(base + "user/message.page"));
			}
		}
		if (roleService.hasTokenmanAccess(userInfo.getFDN())) {
			String base = uprov.getURIBase(KShieldFeature.TOKENMAN, localIP);
			if (base != null) {
				send("LINKS ADD " + encodeArg("link.tokenman") + " " + encodeArg(base + "tokenman/tokenmanager.page"));
			}
		}
		if (roleService.hasDynamicGroupsAccess(userInfo.getFDN())) {
			String base = uprov.getURIBase(KShieldFeature.DYNAMICGROUPS, localIP);
			if (base != null) {
				send("LINKS ADD " + encodeArg("link.dynamicgroups") + " " + encodeArg(base + "dynamicgroups/dynamicgroups.page"));
			}
		}
	}

	/**
	 * Uses form encoding, so a space becomes "+" and reserved characters become %XX. For example,
	 * "cn=a,o=b" becomes "cn%3Da%2Co%3Db". decodeArg reverses this for incoming arguments.
	 */
	public static String encodeArg(String str) {
		try {
			return URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("unexpected failure - unsupported utf-8 encoding ?", e);
		}
	}

	private String decodeArg(String str) {
		try {
			return URLDecoder.decode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("unexpected failure - unsupported utf-8 encoding ?", e);
		}
	}

	private void onAuthFailed(String resp) {
		state = ConnectionState.UNAUTHENTICATED;
		send(resp);
	}

	/**
	 * Asks the current connector to update the user's network addresses in the background. This
	 * needs all of the following: a unique IP, the connector setting enabled, authType E or L, and
	 * a known userFDN.
	 */
	private void updateUserAddresses() {
		if (hasUniqueIP() && enableNetworkAddressUpdate && ("E".equals(authType) || "L".equals(authType))) {
			debug("updating network addresses for " + userFDN);
			if (userFDN != null) {
				DirectoryConnector lc = getConnector();
				lc.updateNetworkAddressAsync(userFDN);
			}
		}
	}

	private DirectoryConnector getConnector() {
		return ldapService.getConnector(ldapConnector);
	}

	/**
	 * Expects "AUTH <url-encoded-user> ... [dsid:<connector>]". args[1] is decoded in place, so
	 * the auth method sees the plain user ID. If only two arguments are given, the last argument
	 * is args[1] itself: "AUTH dsid:x" uses connector x with user ID "dsid:x". The state goes to
	 * AUTH_CHALLENGE before the method runs, and every failure path sets it back to
	 * UNAUTHENTICATED.
	 */
	private void onAuth(String line) {
		debug("current state: " + state);
		String[] args = parseCommandLine(line);
		if (args.length >= 2) {
			if (log.isDebugEnabled()) {
				debug("auth requested");
			}
			state = ConnectionState.AUTH_CHALLENGE;
			decodeUserID(args);
			String lastArg = args[args.length - 1];
			if (lastArg.startsWith("dsid:")) {
				ldapConnector = lastArg.substring("dsid:".length());
			} else {
				ldapConnector = networkInterface.getDefaultConnector();
			}
			DirectoryConnector lc = getConnector();
			if (lc != null) {
				if (lc.isEnabled()) {
					// The auth method is chosen from the full decoded user ID, so the ID's form
					// decides which method handles the login.
					authMethod = lc.findAuthMethod(args[1]);
					if (authMethod != null) {
						Config config = configProvider.getServerConfig();
						// The setting key is built from the connector ID through the config
						// template, so each connector has its own flag.
						enableNetworkAddressUpdate = config.getBoolean(Config.templateInstanceKey("ldap", ldapConnector) + "_enableNetworkAddressUpdate");
						debug("enableNetworkAddressUpdate: " + enableNetworkAddressUpdate);
						authMethod.auth(this, args);
					} else {
						state = ConnectionState.UNAUTHENTICATED;
						failed(false, "Authentication method not configured!", "Authentication method for '" + args[1] + "' not configured on connector '" + lc.getID() + "'!");
					}
				} else {
					state = ConnectionState.UNAUTHENTICATED;
					failed(false, "Authentication connector " + lc.getID() + " is disabled!");
				}
			} else {
				state = ConnectionState.UNAUTHENTICATED;
				failed(false, "Invallid authentication connector ID '" + ldapConnector + "'!");
			}
		} else {
			state = ConnectionState.UNAUTHENTICATED;
			send(RESP_INVALID_ARG);
		}
	}

	/**
	 * The decoded ID goes to userID, used later for the method subtype, and to challengeFDN, the
	 * working identity until the directory resolves the real DN.
	 */
	private void decodeUserID(String[] args) {
		args[1] = decodeArg(args[1]);
		userID = args[1];
		challengeFDN = args[1];
		debug("decoded userID: " + challengeFDN);
	}

	@Override
	public void failed(boolean shouldRetry, String msg) {
		failed(shouldRetry, msg, msg);
	}

	@Override
	public void failed(boolean shouldRetry, String clientMsg, String serverMsg) {
		if (serverMsg != null) {
			String fmtServerMsg = formatClientMessage("Client status: ", serverMsg, null);
			server.onClientError(fmtServerMsg);
			log.debug(fmtServerMsg);
		}
		if (shouldRetry) {
			send("FAILED " + clientMsg);
		} else {
			send("FAILED! " + clientMsg);
		}
	}

	@Override
	public void sendRandomChallengeToken() {
		makeRandomChallengeToken();
		sendToken(challengeToken);
	}

	private void makeRandomChallengeToken() {
		challengeToken = "0:" + keyGenerator.createKeyString(16);
		if (challengeFDN.startsWith("krb5://")) {
			secretToken = AuthToken.makeSecretFromString(challengeFDN.substring("krb5://".length()));
		} else if (challengeFDN.startsWith("dnpass://")) {
			secretToken = AuthToken.makeSecretFromString(challengeFDN.substring("dnpass://".length()));
		} else if (challengeFDN.startsWith("userpass://")) {
			secretToken = AuthToken.makeSecretFromString(challengeFDN.substring("userpass://".length()));
		} else if (challengeFDN.startsWith("tokenpass://")) {
			secretToken = AuthToken.makeSecretFromString(challengeFDN.substring("tokenpass://".length()));
		} else if (challengeFDN.startsWith("saml://")) {
			secretToken = AuthToken.makeSecretFromString(challengeFDN.substring("saml://".length()));
		} else {
			secretToken = AuthToken.makeSecretFromString(challengeFDN.substring(9));
		}
	}

	/**
	 * Accepted only once, from START. A second greeting is answered with UNEXPECTED COMMAND and
	 * the channel closes. The connection is registered before the OK reply, which carries the
	 * client options and the Base64 server public key. A RADIUS login already known for this IP is
	 * taken over only when the IP is unique, because the lookup is by address.
	 */
	private void onGreeting() {
		if (state == ConnectionState.START) {
			state = ConnectionState.UNAUTHENTICATED;
			connectionRegistry.add(this);
			String pubKey = Base64.encodeBytes(pki.getEncodedPublicKey(), 8);
			String clientOptions = clientConfig.get("clientOptions");
			send(RESP_OK + " +" + clientOptions + " pubkey:" + pubKey);
			if (isVoiceEnabled(clientOptions)) {
				fileHandler.loadPlayList(KeyShieldServiceLocator.getInstance().getApplication().getFilePathProvider().getPath("audio"));
			}
			yms.sendMessagesToHost(this, getIPAddress());
			if (uniqueIP) {
				sendRadiusAuthIfAuthenticated();
			}
		} else {
			error("unexpected greeting! state: " + state);
			send(RESP_UNEXPECTED).addListener(ChannelFutureListener.CLOSE);
		}
	}

	/**
	 * Holds logoutLock so that a concurrent logout() cannot run between the lookup of the RADIUS
	 * session and the auth call that marks this connection logged in.
	 */
	private void sendRadiusAuthIfAuthenticated() {
		synchronized (logoutLock) {
			UserInfo existing = ssoService.getUserInfoByIP(getIPAddress(), true);
			if (UserUtils.isRadiusAuthenticated(existing)) {
				auth(existing, "RADIUS");
			}
		}
	}

	/**
	 * Voice is on when the options string contains an upper-case V anywhere.
	 */
	private boolean isVoiceEnabled(String clientOptions) {
		return clientOptions.contains("V");
	}

	/**
	 * When AUTHENTICATED, the form is "HWTOKEN <CHECK|DETECTED|REMOVED|MONITOR> <id>". CHECK
	 * verifies the token against this session. DETECTED stores the token ID, and REMOVED clears it
	 * without replying. MONITOR forwards the ID with no reply. Before login, only MONITOR is
	 * accepted.
	 */
	private void onHWToken(String line) {
		String[] args = parseCommandLine(line);

		if (state == ConnectionState.AUTHENTICATED) {
			if (args.length == 3) {
				String tokenId = args[2];
				if ("CHECK".equals(args[1])) {
					boolean success = ssoService.checkHWToken(sessionId, args[2]);
					if (success) {
						send("HWTOKEN OK " + tokenId);
					} else {
						send("HWTOKEN INVALID");
					}
				} else if ("DETECTED".equals(args[1])) {
					boolean success = updateHWTokenInfo(tokenId);
					if (success) {
						send("HWTOKEN OK " + tokenId);
					} else {
						send("HWTOKEN INVALID");
					}
				} else if ("REMOVED".equals(args[1])) {
					updateHWTokenInfo(null);
				} else if ("MONITOR".equals(args[1])) {
					ssoService.onHWTokenMonitor(getIPAddress(), tokenId);
				} else {
					error("invalid hwtoken command! '" + line + "'");
					send("HWTOKEN INVALID");
				}
			} else {
				error("invalid hwtoken command! '" + line + "'");
				send("HWTOKEN INVALID");
			}
		} else if (args.length == 3 && "MONITOR".equals(args[1])) {
			String tokenId = args[2];
			ssoService.onHWTokenMonitor(getIPAddress(), tokenId);
		} else {
			error("unexpected hwtoken command! state: " + state);
			send(RESP_UNEXPECTED);
		}
	}

	/**
	 * Token info is attached to the IP record when the IP is unique, and to the session record
	 * otherwise. This is the same split that getSsoUserInfo uses for reading.
	 */
	private boolean updateHWTokenInfo(String tokenId) {
		boolean success;
		if (hasUniqueIP()) {
			success = ssoService.updateHWTokenInfo(getIPAddress(), tokenId);
		} else {
			success = ssoService.updateSessionHWTokenInfo(sessionId, tokenId);
		}
		return success;
	}

	/**
	 * Only NOOPOK is known. Any other option is echoed back as unknown, and an OPTION with no
	 * argument echoes an empty name.
	 */
	private void onOption(String line) {
		String[] args = parseCommandLine(line);
		if (args.length == 2 && "NOOPOK".equals(args[1])) {
			noopResp = "NOOP OK";
			send("OPTION OK");
		} else {
			send("OPTION UNKNOWN " + (args.length > 1 ? args[1] : ""));
		}
	}

	/**
	 * The line is "GET USERINFO <kind> ...", so after splitting, args[1] is USERINFO and args[2]
	 * is the kind. CER must have nothing after it. AUTHCER needs reqId, certId and certType at
	 * indexes 3 to 5.
	 */
	private void onGetUserinfo(String line) {
		String[] args = parseCommandLine(line);
		if (args.length >= 3 && "USERINFO".equals(args[1])) {
			UserInfo user = getSsoUserInfo();

			if ("HOMEDIR".equals(args[2])) {
				sendHomeDir(user);
			} else if ("CER".equals(args[2]) && args.length == 3) {
				sendUserByIpCertificate(user);
			} else if ("AUTHCER".equals(args[2]) && args.length >= 6) {
				sendUserAuthCertificate(user, args);
			} else {
				send(RESP_INVALID_ARG);
			}
		} else {
			send(RESP_INVALID_ARG);
		}
	}

	/**
	 * Sends a certificate for the user found by IP or session, or USERINFO NONE if that user is
	 * not authenticated or no certificate service is configured. Generation is timed by the
	 * get_user_info metric.
	 */
	private void sendUserByIpCertificate(UserInfo user) {
		if (UserUtils.isAuthenticated(user)) {
			try (Timer.Context ctx = getUserInfoTimer.time()) {
				AuthCertService acs = KeyShieldServiceLocator.getInstance().getAuthCertService();
				if (acs != null) {
					byte[] cert = acs.generateCert(user);
					send("USERINFO CER " + Base64.encodeBytes(cert, 8));
				} else {
					error("no API certificate configured -> cannot send user info certificate");
					send("USERINFO NONE");
				}
			}
		} else {
			send("USERINFO NONE");
		}
	}

	/**
	 * reqId and certId are URL-decoded, and certType must parse as an integer. Each refusal is
	 * raised as an AuthCertException carrying the request ID, so the reply "USERINFO AUTHCER
	 * <reqId> ERR <code>" always names the request it answers. PREFERIP picks the user-by-IP
	 * certificate when the user has a unique IP, and the user-auth certificate otherwise.
	 */
	private void sendUserAuthCertificate(UserInfo user, String[] args) {
		String reqId = decodeArg(args[3]);
		String certId = decodeArg(args[4]);
		int certType = Integer.parseInt(args[5]);
		try {

			if (state != ConnectionState.AUTHENTICATED) {
				throw new AuthCertException(reqId, AuthCertService.ERR_KSHIELD_UNAUTHENTICATED, "not authenticated -> cannot send user info certificate");
			}

			AuthCertService acs = KeyShieldServiceLocator.getInstance().getAuthCertService();
			if (acs == null) {
				throw new AuthCertException(reqId, AuthCertService.ERR_KSHIELD_NOTCONFIGURED, "no API certificate configured -> cannot send user info certificate");
			}

			try (Timer.Context ctx = getUserInfoTimer.time()) {
				byte[] cert;
				if (certType == AuthCertService.KSHIELD_CERTTYPE_USERBYIP) {
					cert = generateUserByIPCertificate(user, reqId, acs);
				} else if (certType == AuthCertService.KSHIELD_CERTTYPE_USERAUTH) {
					cert = generateUserAuthCertificate(user, reqId, certId, acs);
				} else if (certType == AuthCertService.KSHIELD_CERTTYPE_PREFERIP) {
					if (user.isUniqueIP()) {
						cert = generateUserByIPCertificate(user, reqId, acs);
					} else {
						cert = generateUserAuthCertificate(user, reqId, certId, acs);
					}
				} else {
					throw new AuthCertException(reqId, AuthCertService.ERR_KSHIELD_INVALID_PARAMETER, "unknown certType " + certType + " parameter -> cannot send user info certificate");
				}
				send("USERINFO AUTHCER " + encodeArg(reqId) + " " + Base64.encodeBytes(cert, 8));
			}

		} catch (AuthCertException e) {
			debug(e.getMessage());
			send("USERINFO AUTHCER " + encodeArg(e.getReqId()) + " ERR " + Integer.toString(e.getErrCode()));
		}
	}

	/**
	 * An IP-bound certificate would be ambiguous when several users share the address, so it is
	 * refused for a non-unique IP.
	 */
	private byte[] generateUserByIPCertificate(UserInfo user, String reqId, AuthCertService acs) throws AuthCertException {
		if (!user.isUniqueIP()) {
			throw new AuthCertException(reqId, AuthCertService.ERR_KSHIELD_NONUNIQUEIP, "Client doesn't have unique IP -> cannot send userByIP certificate");
		}
		byte[] cert = acs.generateCert(user);
		return cert;
	}

	/**
	 * The session-bound certificate is issued only over a connection that has run STARTTLS.
	 */
	private byte[] generateUserAuthCertificate(UserInfo user, String reqId, String certSessionId, AuthCertService acs) throws AuthCertException {
		if (!tls) {
			throw new AuthCertException(reqId, AuthCertService.ERR_KSHIELD_NO_TLS, "Client connection is not TLS -> cannot send UserAuth certificate");
		}
		byte[] cert = acs.generateUserAuthCert(user, certSessionId);
		return cert;
	}

	/**
	 * Sends principal and home directory only when both attributes are present; otherwise it sends
	 * a bare "USERINFO HOMEDIR".
	 */
	private void sendHomeDir(UserInfo user) {
		String homeDir = user.getAttribute("x-homedir");
		String principal = user.getAttribute("x-principal");
		if (homeDir != null && principal != null) {
			send("USERINFO HOMEDIR " + encodeArg(principal) + " " + encodeArg(homeDir));
		} else {
			send("USERINFO HOMEDIR");
		}
	}

	private UserInfo getSsoUserInfo() {
		if (uniqueIP) {
			return ssoService.getUserInfoByIP(getIPAddress(), CER_ATTRIBUTES, true);
		} else {
			return ssoService.getUserInfoBySession(sessionId, CER_ATTRIBUTES);
		}
	}

	/**
	 * Needs the AUTHENTICATED state and passwdEnabled in the client config. Two forms are
	 * accepted: "PASSWD <old> <new>" with URL-encoded values, or "PASSWD RSA <encOld> <encNew>"
	 * decrypted with the server key. Any other argument count is answered with "Invalid
	 * argument!". Decryption errors are reported only as the message key err.passwd.failed.
	 */
	private void onPasswd(String line) {
		if (state == ConnectionState.AUTHENTICATED && clientConfig.getBoolean("passwdEnabled")) {
			String[] args = parseCommandLine(line);
			if (args.length != 3 && (args.length != 4 || !args[1].equals("RSA"))) {
				error("invalid passwd command! (" + args.length + " arguments)");
				send("PASSWD FAILED " + encodeArg("Invalid argument!"));
			} else {
				try {
					if (args.length == 4) {
						setPassword(ManualAuthMethod.decryptPassword(this, args[2]), ManualAuthMethod.decryptPassword(this, args[3]));
					} else {
						setPassword(decodeArg(args[1]), decodeArg(args[2]));
					}
					send("PASSWD OK");
				} catch (PasswdException e) {
					if (log.isDebugEnabled()) {
						debug("passwd failed: " + e, e);
					}
					send("PASSWD FAILED " + encodeArg(e.getMessage()));
				} catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
					send("PASSWD FAILED " + encodeArg("err.passwd.failed"));
				}
			}
		} else {
			error("unexpected passwd command! state: " + state);
			send(RESP_UNEXPECTED);
		}
	}

	/**
	 * Expects "CHKPASS <url-encoded-dn> <encrypted-password>". The check runs asynchronously on
	 * the current connector, and its result is sent later through the callback object, not from
	 * this method. Only decryption failures are answered here.
	 */
	private void onPasswordCheck(String line) {
		String[] args = parseCommandLine(line);
		if (args.length == 3) {
			String userDn = decodeArg(args[1]);
			String encryptedPassword = args[2];
			try {
				String password = ManualAuthMethod.decryptPassword(this, encryptedPassword);
				DirectoryConnector connector = getConnector();
				connector.checkPasswordAsync(userDn, password, new SendCheckPasswordResult(this));
			} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
				send("CHKPASS FAILED " + encodeArg("Invalid password!"));
			}
		} else {
			error("invalid chkpass command! '" + line + "'");
			send("CHKPASS FAILED " + encodeArg("Invalid argument!"));
		}
	}

	/**
	 * Changes the password of the logged-in user through the connector chosen at AUTH; it needs
	 * userFDN to be set.
	 */
	private void setPassword(String oldPass, String newPass) throws PasswdException {
		DirectoryConnector connector = getConnector();
		connector.setPassword(userFDN, oldPass, newPass);
	}

	@Override
	public synchronized ChannelFuture send(String line) {
		if (log.isDebugEnabled()) {
			debug(" << " + line);
		}
		ChannelFuture future = channel.write(line + "\r\n");
		return future;
	}

	@Override
	public void onChallengeTokenPrepared(String challenge, String token, String tokenAttribute) {
		try {
			setLoggingContext();
			if (log.isDebugEnabled()) {
				debug("sending: TOKEN " + challenge);
			}
			challengeToken = challenge;
			secretToken = token;
			if (tokenAttribute != null && !"tdpWSTrustToken".equals(tokenAttribute)) {
				sendToken(challengeToken + "@" + tokenAttribute);
			} else {
				sendToken(challengeToken);
			}
		} finally {
			resetLoggingContext();
		}
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	@Override
	public String getIdStr() {
		return Long.toHexString(getId() & 0x0ffffffffL);
	}

	@Override
	public Integer getId() {
		return channel.getId();
	}

	@Override
	public void onChallengeTokenFailed(String reason, Exception e) {
		try {
			setLoggingContext();
			error("challenge token for " + challengeFDN + " not written: " + reason, e);
			state = ConnectionState.UNAUTHENTICATED;
			failed(true, e.getMessage(), null);
		} finally {
			resetLoggingContext();
		}
	}

	@Override
	public void onManualAuthOK(ConnectorDn userDn, Map<String, Object> attributes) {
		try {
			setLoggingContext();
			// the token goes out last: the client's RESP may be processed before this method returns
			makeRandomChallengeToken();
			challengeFDN = userDn.getDn();
			setUserAttributes(attributes);
			sendToken(challengeToken);
		} finally {
			resetLoggingContext();
		}
	}

	@Override
	public void onManualAuthFailed(String reason, Exception e) {
		try {
			setLoggingContext();
			String detailedReason;
			if (e instanceof LDAPException) {
				detailedReason = reason + " : " + LDAP.errorMessage((LDAPException) e);
			} else {
				detailedReason = reason;
			}
			debug("auth for " + challengeFDN + " failed: " + reason, e);
			state = ConnectionState.UNAUTHENTICATED;
			failed(false, detailedReason, null);
		} finally {
			resetLoggingContext();
		}
	}

	/**
	 * Package-visible access to the Netty channel. startTls uses it to reach the pipeline.
	 */
	Channel getConnection() {
		return channel;
	}

	@Override
	public String getIPAddress() {
		return InetAddresses.toAddrString(ipAddress);
	}

	@Override
	public String getUserFDN() {
		return userFDN;
	}

	private void pingResponse() {
		if (hasUniqueIP()) {
			connectionRegistry.onPingCompleted(getIPAddress(), "OK");
		}
	}

	@Override
	public boolean timeout() {
		if (shouldTimeout()) {
			if (log.isDebugEnabled()) {
				debug("closing expired connection: " + getIdStr() + " from " + getIPAddress() + " : " + channel);
			}
			close();
			return true;
		}
		return false;
	}

	@Override
	public void close() {
		if (channel != null) {
			channel.disconnect();
		}
	}

	/**
	 * Whole seconds since the last processed line; integer division rounds down. For example,
	 * 90,999 ms gives 90.
	 */
	private long lastCommBefore() {
		long lastComm = (System.currentTimeMillis() - lastReceive) / 1000;
		return lastComm;
	}

	/**
	 * A strict comparison: with a 90-second timeout, 90 whole seconds of silence is still fine,
	 * and the connection expires only at 91 or more.
	 */
	@Override
	public boolean shouldTimeout() {
		long lastComm = lastCommBefore();
		if (lastComm > connectionTimeout) {
			debug(getIdStr() + ": connection timeout (" + lastComm + " s)");
			return true;
		} else {
			if (log.isTraceEnabled()) {
				trace(getIdStr() + ": time from last data: " + lastComm + " s");
			}
			return false;
		}
	}

	private void setUserAttributes(Map<String, Object> valueMap) {
		this.userAttributes = valueMap;
	}

	@Override
	public boolean isPingEnabled() {
		return pingEnabled;
	}

	@Override
	public PKIService getPKI() {
		return pki;
	}

	@Override
	public void setAuth(String authType, String challengeFDN) {
		this.authType = authType;
		this.challengeFDN = challengeFDN;
	}

	@Override
	public void debug(String message) {
		if (log.isDebugEnabled()) {
			log.debug("client " + getIdStr() + " " + getIPAddress() + ": " + message);
		}
	}

	@Override
	public void debug(String message, Throwable e) {
		if (log.isDebugEnabled()) {
			log.debug("client " + getIdStr() + " " + getIPAddress() + ": " + message, e);
		}
	}

	private void trace(String message) {
		if (log.isTraceEnabled()) {
			log.trace("client " + getIdStr() + " " + getIPAddress() + ": " + message);
		}
	}

	@Override
	public void info(String message) {
		log.info("client " + getIdStr() + " " + getIPAddress() + ": " + message);
	}

	@Override
	public void error(String message) {
		String errorMessage = formatClientMessage("Client error: ", message, null);
		server.onClientError(errorMessage);
		if (log.isDebugEnabled()) {
			log.error(errorMessage);
		}
	}

	@Override
	public void error(String message, Throwable t) {
		String errorMessage = formatClientMessage("Client error: ", message, t);
		server.onClientError(errorMessage);
		if (log.isDebugEnabled()) {
			log.error(errorMessage, t);
		}
	}

	private String formatClientMessage(String prefix, String message, Throwable t) {
		String method = "unknown";
		if (authMethod != null) {
			method = authMethod.getName();
		}
		if (t instanceof LDAPException) {
			return prefix + getIPAddress() + " " + message + ": " + LDAP.errorMessage((LDAPException) t) + " (ID:" + getIdStr() + " if:'" + networkInterface.getId() + "' connector:'"
					+ ldapConnector + "' a.method:'" + method + "')";
		}
		return prefix + getIPAddress() + " " + message + " (ID:" + getIdStr() + " if:'" + networkInterface.getId() + "' connector:'" + ldapConnector + "' a.method:'" + method + "')";
	}

	@Override
	public void debug(Exception e) {
		if (log.isDebugEnabled()) {
			log.debug("Exception:", e);
		}
	}

	@Override
	public void setUserFDN(String userFDN) {
		this.userFDN = userFDN;
	}

	@Override
	public String getClientOS() {
		return clientInfo.getClientOS();
	}

	@Override
	public void sendMessage(YellowMessageInfo msg) {
		send("YM " + msg.getEncodedMsg());
	}

	private void onDynamicGroupChanged(UserInfo user, Optional<DynamicGroup> dynamicGroup) {
		ssoService.onDynamicGroupChanged(user, dynamicGroup);
		if (dynamicGroup.isPresent()) {
			DynamicGroup group = dynamicGroup.get();
			send("DYNAMICGROUP SET " + encodeArg(group.getId()) + " " + encodeArg(group.getDisplayName()) + " " + encodeArg(group.getDescription()));
		} else {
			send("DYNAMICGROUP CLEAR");
		}
	}

	/**
	 * Called when the group changes from outside. It reloads this connection's user by IP or
	 * session before notifying the SSO service and the client.
	 */
	@Override
	public void onDynamicGroupChanged(Optional<DynamicGroup> dynamicGroup) {
		UserInfo user = getSsoUserInfo();
		onDynamicGroupChanged(user, dynamicGroup);
	}

	@Override
	public String toString() {
		if (userFDN == null) {
			return getIdStr() + " " + getIPAddress();
		} else {
			return getIdStr() + " " + getIPAddress() + " " + userFDN;
		}
	}

	@Override
	public void sendToken(String token) {
		send("TOKEN " + token);
	}

	@Override
	public UserInfo getUserInfo() {
		DirectoryConnector connector = getConnector();
		UserInfo user = UserInfo.getInstance(hasUniqueIP(), getIPAddress(), tls, new ConnectorDn(connector, userFDN), null, authType, connAuthenticated, clientConfig,
				authMethod != null ? authMethod.getSubType(userID) : "", userAttributes, clientInfo, sessionId);
		user.setClient(authenticationClient);
		return user;
	}

	@Override
	public void auth(UserInfo user, String authClient) {
		userFDN = user.getFDN();
		authenticationClient = authClient;
		authType = user.getAuthType();
		connAuthenticated = user.getAuthenticatedAt();
		sendAuth(user);
		state = ConnectionState.AUTHENTICATED;
		info("authenticated " + getIPAddress() + " as " + userFDN);
		yms.sendMessagesToUser(this, userFDN);
	}

	/**
	 * Shared by logout() and sendRadiusAuthIfAuthenticated so that taking over a RADIUS login and
	 * a server-driven logout cannot interleave on one connection.
	 */
	private Object logoutLock = new Object();

	@Override
	public void logout() {
		synchronized (logoutLock) {
			this.send("LOGOUT");
			onLogout();
		}
	}

	@Override
	public boolean hasUniqueIP() {
		return uniqueIP;
	}

	@Override
	public boolean isRadiusAuthEnabled() {
		return clientConfig != null && clientConfig.getBoolean("allowRadiusAuth");
	}

	@Override
	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	@Override
	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	public void sendChkPassOK(String userDn) {
		send("CHKPASS OK " + encodeArg(userDn));
	}

	public void sendChkPassFailed(String userDn) {
		send("CHKPASS FAILED " + encodeArg(userDn));
	}

	@Override
	public synchronized boolean sendPing() {
		if (state == ConnectionState.AUTHENTICATED) {
			if (log.isDebugEnabled()) {
				debug(" << NOOP");
			}
			channel.write("NOOP\r\n");
			return true;
		}
		return false;
	}

}
