/*
 * Builds outgoing HTTP notifications that carry JWT assertions for one service provider profile.
 * These are an optional start notification, a login notification when the user behind an IP
 * address is authenticated, and a logout notification for an IP address that has a stored remote
 * user. The constructor parses the three target URIs and registers this object as the profile's
 * auth callback, so onAuth fills remoteState with users per IP address. createIPRequest reads
 * remoteState to decide on logout, and onRequestCompleted removes an entry when a completed
 * request carries no user. Each make*Request method sends its assertion through buildRequest, and
 * a failure there ends as an empty Optional rather than an exception.
 */
package cz.drabevex.sso.services.impl.jwt;

import cz.drabevex.sso.services.SSOService;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.UserUtils;
import cz.drabevex.sso.services.impl.http.Constants;
import cz.drabevex.sso.services.impl.http.HttpRequestFactory;
import cz.drabevex.sso.services.impl.http.HttpRequestInfo;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.directory.server.config.ConfigurationException;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtNotificationFactory extends HttpRequestFactory implements JwtAuthCallback {

	/**
	 * Maps an IP address to the user last reported through onAuth; a missing key means no remote
	 * user is known for that address.
	 */
	private final Map<String, Optional<UserInfo>> remoteState = new ConcurrentHashMap<>(Constants.INITIAL_HASHMAP_CAPACITY);

	private static final Logger log = LoggerFactory.getLogger(JwtNotificationFactory.class);

	private final SSOService sso;

	private final URI loginUriBase;

	private final URI logoutUriBase;

	private final URI startUriBase;

	private final JwtServiceProviderProfile jwtSP;

	public JwtNotificationFactory(SSOService sso, JwtServiceProviderProfile jwtSP) throws URISyntaxException {
		this.sso = sso;
		this.loginUriBase = new URI(jwtSP.getLoginTarget());
		this.logoutUriBase = new URI(jwtSP.getLogoutTarget());
		this.startUriBase = new URI(jwtSP.getStartTarget());
		this.jwtSP = jwtSP;
		// Registering here is what routes the profile's authentication events into remoteState
		// through onAuth.
		jwtSP.setAuthCallback(this);
	}

	@Override
	protected Optional<? extends HttpRequestInfo> createStartRequest() {
		final Optional<? extends HttpRequestInfo> ret;
		if (jwtSP.isEnableStartNtfy()) {
			ret = makeStartRequest();
		} else {
			ret = Optional.empty();
		}
		return ret;
	}

	@Override
	protected Optional<? extends HttpRequestInfo> createStopRequest() {
		// No stop notification is ever produced.
		return Optional.empty();
	}

	/**
	 * Turns a missing map entry, which get returns as null, into an empty Optional so callers can
	 * test presence directly.
	 */
	private Optional<UserInfo> getRemote(String ipAddress) {
		Optional<UserInfo> remote = remoteState.get(ipAddress);
		if (remote == null) {
			remote = Optional.empty();
		}
		return remote;
	}

	@Override
	protected Optional<? extends HttpRequestInfo> createIPRequest(String ipAddress) {

		final Optional<UserInfo> remote = getRemote(ipAddress);
		final UserInfo user = sso.getUserInfoByIP(ipAddress, true);

		final Optional<? extends HttpRequestInfo> ret;
		// Login takes priority: an authenticated user with login notifications enabled gets a
		// login request even if a remote entry exists. Otherwise a logout is built only from a
		// stored remote user, so an unauthenticated address with no onAuth entry yields nothing.
		if (jwtSP.isEnableLoginNtfy() && UserUtils.isAuthenticated(user)) {
			ret = makeLoginRequest(user);
		} else if (jwtSP.isEnableLogoutNtfy()) {
			if (remote.isPresent()) {
				ret = makeLogoutRequest(remote.get());
			} else {
				ret = Optional.empty();
			}
		} else {
			ret = Optional.empty();
		}
		return ret;
	}

	private Optional<? extends HttpRequestInfo> makeStartRequest() {
		Optional<? extends HttpRequestInfo> ret;
		try {
			String assertion = jwtSP.makeStartAssertion();
			// The start request passes the literal "start" in the IP address slot and has no user
			// attached.
			ret = buildRequest("start", startUriBase, jwtSP.getStartMethod(), jwtSP.getStartTokenName(), "start", assertion,
					null);
		} catch (UnsupportedEncodingException e) {
			ret = Optional.empty();
		}
		return ret;
	}

	private Optional<? extends HttpRequestInfo> makeLoginRequest(UserInfo user) {
		Optional<? extends HttpRequestInfo> ret;
		try {
			String assertion = jwtSP.makeLoginAssertion(user);
			String ipAddress = user.getIpAddress();
			ret = buildRequest("login", loginUriBase, jwtSP.getLoginMethod(), jwtSP.getLoginTokenName(), ipAddress, assertion,
					new UserInfo(user, Optional.empty()));
		} catch (ConfigurationException e) {
			log.warn("login assertion could not be built, login notification not sent", e);
			ret = Optional.empty();
		} catch (UnsupportedEncodingException e) {
			ret = Optional.empty();
		}
		return ret;
	}

	private Optional<? extends HttpRequestInfo> makeLogoutRequest(UserInfo user) {
		Optional<? extends HttpRequestInfo> ret;
		try {
			String assertion = jwtSP.makeLogoutAssertion(user);
			String ipAddress = user.getIpAddress();
			ret = buildRequest("logout", logoutUriBase, jwtSP.getLogoutMethod(), jwtSP.getLogoutTokenName(), ipAddress,
					assertion, null);
		} catch (ConfigurationException e) {
			log.warn("logout assertion could not be built, logout notification not sent", e);
			ret = Optional.empty();
		} catch (UnsupportedEncodingException e) {
			ret = Optional.empty();
		}
		return ret;
	}

	private Optional<? extends HttpRequestInfo> buildRequest(String reqType, URI uriBase, String method, String tokenName,
			String ipAddress, String assertion, UserInfo user) throws UnsupportedEncodingException {
		HttpRequestBase req;

		if ("GET".equalsIgnoreCase(method)) {
			// The token goes in as a query parameter, joined with "?" when the base has no query
			// and "&" otherwise; for example, base /login with token name jwt gives /login?jwt=
			// followed by the assertion.
			final String requestUri = uriBase.toString() + (uriBase.getQuery() == null ? "?" : "&") + tokenName + "=" + assertion;
			req = new HttpGet(requestUri);
		} else if ("POST_FORM".equalsIgnoreCase(method)) {
			req = buildPostForm(uriBase, tokenName, assertion);
		} else if ("POST_JSON".equalsIgnoreCase(method)) {
			req = buildPostJsonRequest(uriBase, tokenName, assertion);
		} else {
			// Reusing UnsupportedEncodingException means an unknown method is caught by the
			// make*Request callers and becomes an empty Optional without a log entry.
			throw new UnsupportedEncodingException("invalid request method: '" + method + "'!");
		}

		HttpRequestInfo ri = new HttpRequestInfo(ipAddress, req, user, reqType);
		return Optional.ofNullable(ri);
	}

	private HttpRequestBase buildPostForm(URI uriBase, String tokenName, String assertion) throws UnsupportedEncodingException {
		final HttpPost post = new HttpPost(uriBase);
		final List<NameValuePair> nvps = new ArrayList<>();
		nvps.add(new BasicNameValuePair(tokenName, assertion));
		post.setEntity(new UrlEncodedFormEntity(nvps));
		return post;
	}

	private HttpRequestBase buildPostJsonRequest(URI uriBase, String tokenName, String assertion)
			throws UnsupportedEncodingException {
		final HttpPost post = new HttpPost(uriBase);
		// The body is a single JSON field named by tokenName with the assertion as its string
		// value.
		final StringEntity postingString = new StringEntity("{ \"" + tokenName + "\" : \"" + assertion + "\" }");
		post.setEntity(postingString);
		post.setHeader("Content-type", "application/json");
		return post;
	}

	@Override
	public void onAuth(UserInfo user) {
		// A later onAuth for the same IP address replaces the earlier user.
		remoteState.put(user.getIpAddress(), Optional.ofNullable(user));
	}

	@Override
	public void onRequestCompleted(String evt, UserInfo user) {
		super.onRequestCompleted(evt, user);
		// After the superclass has handled the event, a completed request with no user, such as a
		// logout, removes the entry keyed by evt.
		if (user == null) {
			remoteState.remove(evt);
		}
	}

	@Override
	protected Optional<? extends HttpRequestInfo> createGUIDRequest(String guid) {
		// GUID-based requests are never produced.
		return Optional.empty();
	}

}
