/*
 * Holds one JWT service provider's configuration and signing key, and mints the RS256-signed
 * tokens used for authentication and for start, login and logout notices. Every token gets shared
 * claims: issuer, audience, a random jti, iat and exp. User tokens add the subject, session claims
 * and the configured attribute claims; notices add an ntfy marker. makeAuthAssertion also reports
 * the user to the registered JwtAuthCallback, which is how the notification factory learns whom to
 * log out later.
 */
package cz.drabevex.sso.services.impl.jwt;

import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.crypto.PasswordGenerator;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.CertificateWithPrivateKey;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.UserInfo;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.directory.server.config.ConfigurationException;

public class JwtServiceProviderProfile {

	public final static String KEY_PATH = "keys/jwt";

	private final String id;

	private final String issuer;

	private final String audience;

	private final String subjectAttribute;

	private final List<JwtAttributeValue> attributes;

	/**
	 * Added to iat to give exp, so it is measured in seconds.
	 */
	private final int maxAssertionTime;

	private final String authTarget;

	private final CertificateWithPrivateKey certWithKey;

	private final String unauthTarget;

	private final String authMethod;

	private final String tokenName;

	private final String startTarget;

	private final String startMethod;

	private final String startTokenName;

	private final String loginTarget;

	private final String loginMethod;

	private final String loginTokenName;

	private final String logoutTarget;

	private final String logoutMethod;

	private final String logoutTokenName;

	private final boolean enableStartNtfy;

	private final boolean enableLoginNtfy;

	private final boolean enableLogoutNtfy;

	/**
	 * Set after construction, by the notification factory; while it is null, makeAuthAssertion
	 * notifies no one.
	 */
	private JwtAuthCallback authCallback;

	public String getAuthTarget() {
		return authTarget;
	}

	public String getUnauthTarget() {
		return unauthTarget;
	}

	public JwtServiceProviderProfile(ConfigSection cs, CertificateService certificateService) throws ConfigInvalidException {

		id = cs.getInstanceID();
		issuer = cs.get("issuer");
		audience = cs.get("audience");
		subjectAttribute = cs.get("subjectAttribute");
		attributes = cs.getObjects("attributeValues", JwtAttributeValue.class);
		maxAssertionTime = cs.getInt("maxAssertionTime");
		final String certAlias = cs.get("jwtspCertificate");

		try {
			// The key is looked up in the "ca" store under the configured alias. Any lookup
			// failure becomes ConfigInvalidException, so JwtAssertionServiceImpl reports this
			// instance and skips it, and the fields below are read only when the key loads.
			certWithKey = certificateService.getCertificateWithPrivateKey("ca", certAlias);
		} catch (InvalidParamException | UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
			throw new ConfigInvalidException(
					Localized.msg("cfg.samlsp.err.keystore.read", new Object[] { id, certAlias, e.getMessage() }));
		}

		authTarget = cs.get("authTarget");
		unauthTarget = cs.get("unauthTarget");
		authMethod = cs.get("authMethod");
		tokenName = cs.get("tokenName");
		enableLoginNtfy = cs.getBoolean("enableLoginNtfy");
		loginTarget = cs.get("loginTarget");
		loginMethod = cs.get("loginMethod");
		loginTokenName = cs.get("loginTokenName");
		enableLogoutNtfy = cs.getBoolean("enableLogoutNtfy");
		logoutTarget = cs.get("logoutTarget");
		logoutMethod = cs.get("logoutMethod");
		logoutTokenName = cs.get("logoutTokenName");
		enableStartNtfy = cs.getBoolean("enableStartNtfy");
		startTarget = cs.get("startTarget");
		startMethod = cs.get("startMethod");
		startTokenName = cs.get("startTokenName");
	}

	public String getId() {
		return id;
	}

	public Key getPrivateKey() {
		return certWithKey.getPrivateKey();
	}

	public String makeStartAssertion() {

		JwtBuilder builder = Jwts.builder().setIssuer(issuer);
		addCommonClaims(builder);
		builder.claim("ntfy", "start");
		return builder.signWith(SignatureAlgorithm.RS256, getPrivateKey()).compact();
	}

	public String makeAuthAssertion(UserInfo user, String rid) throws ConfigurationException {

		JwtBuilder builder = Jwts.builder().setIssuer(issuer);

		// The subject is added first, so a user without a subject value throws before the callback
		// fires or anything is signed.
		addSubject(user, builder);

		addCommonClaims(builder);

		addSessionClaims(user, builder);

		builder.claim("rid", rid);

		addAttributeClaims(user, builder);

		// The callback fires before signing, which records the user in the notification factory's
		// remoteState.
		if (authCallback != null) {
			authCallback.onAuth(user);
		}

		return builder.signWith(SignatureAlgorithm.RS256, getPrivateKey()).compact();
	}

	public String makeLoginAssertion(UserInfo user) throws ConfigurationException {

		JwtBuilder builder = Jwts.builder().setIssuer(issuer);

		addSubject(user, builder);

		addCommonClaims(builder);

		addSessionClaims(user, builder);

		addAttributeClaims(user, builder);

		builder.claim("ntfy", "login");

		return builder.signWith(SignatureAlgorithm.RS256, getPrivateKey()).compact();
	}

	private void addAttributeClaims(UserInfo user, JwtBuilder builder) {
		if (attributes != null) {
			for (JwtAttributeValue attribute : attributes) {
				// Constant attributes emit their configured value; the others take the user's
				// first value of the named LDAP attribute. A blank value adds no claim.
				if (attribute.isConstant()) {
					optionalClaim(builder, attribute.getName(), attribute.getValue());
				} else {
					optionalClaim(builder, attribute.getName(), user.getFirstValue(attribute.getLdapAttribute()));
				}
			}
		}
	}

	public String makeLogoutAssertion(UserInfo user) throws ConfigurationException {

		JwtBuilder builder = Jwts.builder().setIssuer(issuer);

		addSubject(user, builder);

		addCommonClaims(builder);

		addSessionClaims(user, builder);

		addAttributeClaims(user, builder);

		// The logout notice differs from the login notice by this logout_only=true claim as well
		// as its ntfy value.
		builder.claim("logout_only", true);
		builder.claim("ntfy", "logout");

		return builder.signWith(SignatureAlgorithm.RS256, getPrivateKey()).compact();
	}

	private void addSessionClaims(UserInfo user, JwtBuilder builder) {
		builder.claim("sid", user.getSessionId());
		// Derived from client station details, so the same station gives the same relogin_id
		// across sessions.
		builder.claim("relogin_id", computeStationId(user));
	}

	private String computeStationId(UserInfo user) {
		String hostname = user.getClientInfo().getClientHostname();
		String ip = user.getIpAddress();

		// SHA-1 hex of the hostname (when known), the IP, the client OS, the profile id and a
		// fixed suffix, concatenated without separators. Including id gives a different value for
		// each provider on the same station.
		if (hostname == null) {
			return DigestUtils.shaHex(ip + user.getClientInfo().getClientOS() + id + "2946258631778");
		} else {
			return DigestUtils.shaHex(hostname + ip + user.getClientInfo().getClientOS() + id + "2946258631778");
		}
	}

	private void addSubject(UserInfo user, JwtBuilder builder) throws ConfigurationException {
		String subject = user.getFirstValue(subjectAttribute);
		// Null, empty and whitespace-only values all count as missing; the notification factory
		// catches the exception and skips the notice.
		if (StringUtils.isBlank(subject)) {
			throw new ConfigurationException("No value found for subject attribute '" + subjectAttribute + "' !");
		}
		builder.claim("sub", subject);
	}

	private void addCommonClaims(JwtBuilder builder) {
		optionalClaim(builder, "iss", issuer);
		// aud is left out entirely when audience is blank.
		optionalClaim(builder, "aud", audience);

		// Random identifier of the JWT
		final String jti = PasswordGenerator.getRandomPassword("hhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhh");
		builder.claim("jti", jti);

		// Seconds since the epoch; for example, iat 1000 with maxAssertionTime 300 gives exp 1300.
		final long issuedAt = System.currentTimeMillis() / 1000L;

		builder.claim("iat", issuedAt);
		builder.claim("exp", issuedAt + maxAssertionTime);
	}

	private void optionalClaim(JwtBuilder builder, String name, String value) {
		// Blank values are skipped, so missing optional config or user attributes add no claim.
		if (StringUtils.isNotBlank(value)) {
			builder.claim(name, value);
		}
	}

	public String getLoginTarget() {
		return loginTarget;
	}

	public String getLoginMethod() {
		return loginMethod;
	}

	public String getLogoutTarget() {
		return logoutTarget;
	}

	public String getLogoutMethod() {
		return logoutMethod;
	}

	public boolean isEnableLoginNtfy() {
		return enableLoginNtfy;
	}

	public boolean isEnableLogoutNtfy() {
		return enableLogoutNtfy;
	}

	public String getAuthMethod() {
		return authMethod;
	}

	public String getTokenName() {
		return tokenName;
	}

	public String getLoginTokenName() {
		return loginTokenName;
	}

	public String getLogoutTokenName() {
		return logoutTokenName;
	}

	public String getStartTarget() {
		return startTarget;
	}

	public String getStartMethod() {
		return startMethod;
	}

	public String getStartTokenName() {
		return startTokenName;
	}

	public boolean isEnableStartNtfy() {
		return enableStartNtfy;
	}

	/**
	 * Only one callback is held; each call replaces the previous one.
	 */
	public void setAuthCallback(JwtAuthCallback authCallback) {
		this.authCallback = authCallback;
	}
}
