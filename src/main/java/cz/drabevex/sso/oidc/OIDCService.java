/*
 * Central OIDC provider logic: configure loads client profiles, cache timeouts and signing keys,
 * and must run before the other methods because the caches are created there. An authorization
 * request becomes a random code, stored with its data in authorizationCache and appended to the
 * redirect URI; token creation then reads that data back and issues RS256-signed access and ID
 * tokens. Each access token carries a random userinfo_id that keys the same data in userinfoCache,
 * so verifyToken followed by userInforFromAccessToken recovers the user later. All signing uses
 * the first alias in signingCertificates, and that alias is written into each token's kid header.
 */
package cz.drabevex.sso.oidc;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.crypto.PasswordGenerator;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.CertificateWithPrivateKey;
import cz.drabevex.sso.ex.AppRuntimeException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.UserInfo;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.SigningKeyResolverAdapter;

import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.data.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OIDCService {

	private static final Logger log = LoggerFactory.getLogger(OIDCService.class);
	public static final String KEY_PATH = "keys/oidc";

	/**
	 * Both maps hold the same profile objects, keyed by instance id and by OAuth client id; with a
	 * duplicate client id, the later section wins in clientIdToSP.
	 */
	private final Map<String, OIDCClientProfile> spProfiles = new TreeMap<>();
	private final Map<String, OIDCClientProfile> clientIdToSP = new TreeMap<>();
	/**
	 * Package-visible and ordered by alias; the first key is the signing key, and every key is
	 * accepted as a kid during verification.
	 */
	final Map<String, CertificateWithPrivateKey> signingCertificates = new TreeMap<>();
	private String issuerURL;
	private TimeoutCache<AuthorizationCodeData> authorizationCache;
	private TimeoutCache<AuthorizationCodeData> userinfoCache;
	private long accessTokenTimeout;

	public void configure(Config config, CertificateService certService, Messages msg) throws ConfigInvalidException {
		issuerURL = config.get("oidcrp.issuerURL");

		List<ConfigSection> spList = config.getInstances("oidcclient");

		// A section that fails to parse is reported under its oidcclient instance id and skipped,
		// so one bad client does not stop the rest from loading.
		for (ConfigSection sp : spList) {
			try {
				OIDCClientProfile profile = new OIDCClientProfile(sp, certService);

				spProfiles.put(profile.getId(), profile);
				clientIdToSP.put(profile.getClientId(), profile);

			} catch (ConfigInvalidException e) {
				msg.addError("oidcclient/" + sp.getInstanceID(), e.getMessage());
			}
		}

		authorizationCache = new TimeoutCache<AuthorizationCodeData>(config.getLong("oidcrp.authorizationCodeTimeout"));
		accessTokenTimeout = config.getLong("oidcrp.userinfoTimeout");
		// The userinfo cache uses the same configured timeout that getAccessTokenTimeout reports.
		userinfoCache = new TimeoutCache<AuthorizationCodeData>(accessTokenTimeout);


		List<String> aliases = config.getValues("oidcrp.signingCertificates");
		if (aliases != null) {
			for (String certAlias : aliases) {
				try {
					CertificateWithPrivateKey certWithKey = certService.getCertificateWithPrivateKey("ca", certAlias);
					signingCertificates.put(certAlias, certWithKey);
				} catch (UnrecoverableKeyException | InvalidParamException | KeyStoreException | NoSuchAlgorithmException e) {
					throw new ConfigInvalidException("Failed to retrieve OIDC signing certificate " + certAlias + " error: " + e.getMessage());
				}
			}
		}

	}

	private JWK toJWK(String certAlias, CertificateWithPrivateKey certWithKey) throws JOSEException {
		// The cast accepts only RSA public keys; the key ID is derived from the key's thumbprint.
		return new RSAKey.Builder((RSAPublicKey) certWithKey.getCertificate().getPublicKey())
			.privateKey(certWithKey.getPrivateKey())
			.keyUse(KeyUse.SIGNATURE)
			.keyIDFromThumbprint()
			.build();
	}

	public OIDCClientProfile getServiceProviderProfile(String spId) {
		return spProfiles.get(spId);
	}

	public OIDCClientProfile getServiceProviderProfileByClientId(String clientId) {
		return clientIdToSP.get(clientId);
	}

	public String getIssuerURL() {
		return issuerURL;
	}

	public Collection<OIDCClientProfile> getServiceProviders() {
		return spProfiles.values();
	}

	public String generateAuthorizationCode(AuthorizationCodeData associatedData) {
		// The code is the lookup key into authorizationCache; redeeming it later goes through
		// getAuthorizationCodeData with the same string.
		String code = PasswordGenerator.getRandomPassword("hhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhh");
		authorizationCache.put(code, associatedData);

		return code;
	}

	public AuthorizationCodeData getAuthorizationCodeData(String authorizationCode) {
		return authorizationCache.get(authorizationCode);
	}

	public boolean validateClient(String clientId, String clientSecret) {
		if (clientId == null)
			return false;

		if (clientSecret == null)
			return false;

		OIDCClientProfile profile = getServiceProviderProfileByClientId(clientId);
		// Exact, case-sensitive comparison with the stored secret; an unknown client id or a null
		// argument yields false.
		return (profile != null) && profile.getClientSecret().equals(clientSecret);
	}

	public long getAccessTokenTimeout() {
		return accessTokenTimeout;
	}

	public Map<String, CertificateWithPrivateKey> getSigningCertificates() {
		return signingCertificates;
	}

	public String createAccessToken(AuthorizationCodeData authCodeData, String clientId) {
		String signingCertId = getSigningCertId();
		CertificateWithPrivateKey signingCert = signingCertificates.get(signingCertId);

		// The random userinfo_id ties the token to the stored authorization data without putting
		// user attributes in it; the subject is the user's x-uuid attribute.
		String userInfoId = PasswordGenerator.getRandomPassword("hhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhh");
		userinfoCache.put(userInfoId, authCodeData);

		JwtBuilder builder = Jwts.builder()
			.setSubject(authCodeData.getUser().getAttribute("x-uuid"))
			.setIssuer(issuerURL)
			.claim("scope", authCodeData.getScope())
			.setAudience(clientId)
			.setIssuedAt(new Date())
			.setHeaderParam("kid", signingCertId)
			.claim("userinfo_id", userInfoId)
			.setExpiration(getExpirationTime())
		;

		return builder.signWith(SignatureAlgorithm.RS256, signingCert.getPrivateKey()).compact();
	}

	public String getSigningCertId() {
		if (signingCertificates.keySet().isEmpty()) {
			String message = "No signing certificate assigned for OIDC!";
			log.warn(message);
			throw new AppRuntimeException(message);
		}
		// The map is a TreeMap, so this is the alphabetically smallest alias: with oidc-b and
		// oidc-a configured, oidc-a signs every token.
		return signingCertificates.keySet().iterator().next();
	}

	public String createIdToken(AuthorizationCodeData authCodeData, String clientId) {
		String signingCertId = getSigningCertId();
		CertificateWithPrivateKey signingCert = signingCertificates.get(signingCertId);

		// The client id must map to a configured profile, since its setClaims supplies the subject
		// and mapped attributes; the nonce from the authorization request is echoed back for the
		// client to check.
		OIDCClientProfile oidcClient = getServiceProviderProfileByClientId(clientId);

		JwtBuilder builder = Jwts.builder()
			.setIssuer(issuerURL)
			.setIssuedAt(new Date())
			.setAudience(clientId)
			.setExpiration(getExpirationTime())
			.setHeaderParam("kid", signingCertId)
			.claim("nonce", authCodeData.getNonce())
		;

		oidcClient.setClaims(builder, authCodeData.getUser());

		return builder.signWith(SignatureAlgorithm.RS256, signingCert.getPrivateKey()).compact();
	}

	public String createUserinfoToken(UserInfo user, String clientId) {
		String signingCertId = getSigningCertId();
		CertificateWithPrivateKey signingCert = signingCertificates.get(signingCertId);

		OIDCClientProfile oidcClient = getServiceProviderProfileByClientId(clientId);

		JwtBuilder builder = Jwts.builder()
			.setIssuer(issuerURL)
			.setIssuedAt(new Date())
			.setAudience(clientId)
			.setExpiration(getExpirationTime())
			.setHeaderParam("kid", signingCertId)
		;

		oidcClient.setClaims(builder, user);

		return builder.signWith(SignatureAlgorithm.RS256, signingCert.getPrivateKey()).compact();
	}

	public void fillUserinfo(Map<String, Object> result, UserInfo user, String clientId) {
		OIDCClientProfile oidcClient = getServiceProviderProfileByClientId(clientId);

		// The envelope claims are written first, then the profile's user claims are added to the
		// same map.
		result.put("aud", clientId);
		result.put("iss", issuerURL);
		result.put("iat", new Date());
		result.put("exp", getExpirationTime());

		oidcClient.fillUserinfo(result, user);
	}

	private Date getExpirationTime() {
		// fixed one hour validity
		return new Date(System.currentTimeMillis()+3600000L);
	}

	public String makeRedirectWithAuthorizationCodeURI(AuthorizationRequest authorizationRequest, UserInfo user) {
		AuthorizationCodeData associatedData = new AuthorizationCodeData(authorizationRequest, user);
		String authorizationCode = generateAuthorizationCode(associatedData);

		return makeRedirectWithAuthorizationCodeURI(authorizationRequest.getRedirectURI(),
			authorizationRequest.getState(),
			authorizationCode
		);

	}

	public String makeRedirectWithAuthorizationCodeURI(String redirectURI, String state, String authorizationCode) {

		// append authorization code and state to URI
		StringBuilder redirectBuilder = new StringBuilder(redirectURI);
		redirectBuilder.append(redirectURI.indexOf('?') >= 0 ? "&code=" : "?code=").append(authorizationCode);
		// State must be non-null because isEmpty is called on it; an empty state omits the
		// parameter, and other values are URL-encoded.
		if (!state.isEmpty()) {
			redirectBuilder.append("&state=").append(Reference.encode(state));
		}

		if (log.isDebugEnabled())
			log.debug("redirecting OIDC user agent with authorization code to '" + redirectURI + "'");

		return redirectBuilder.toString();
	}


	/**
	 * A bad token fails with IllegalArgumentException from verifyToken; for a valid one, the
	 * result is whatever userinfoCache holds for its userinfo_id.
	 */
	public AuthorizationCodeData userInforFromAccessToken(String accessTokenRaw) {
		log.debug("verifying access token");
		Claims claims = verifyToken(accessTokenRaw);

		String userInfoId = claims.get("userinfo_id", String.class);

		return userinfoCache.get(userInfoId);
	}

	public Claims verifyToken(String jwt) {
		try {
			// The kid header selects the key from signingCertificates, so a token whose kid is not
			// a currently configured alias is rejected.
			SigningKeyResolverAdapter keyResolver = new SigningKeyResolverAdapter() {
				public Key resolveSigningKey(JwsHeader jwsHeader, Claims claims) {
					String kid = jwsHeader.getKeyId();
					if ((kid != null) && signingCertificates.containsKey(kid)) {
						return signingCertificates.get(kid).getPrivateKey();
					} else {
						throw new IllegalArgumentException("Invalid key ID in JWT header.");
					}
				}
			};

			Jws<Claims> claimsJws = Jwts.parser().setSigningKeyResolver(keyResolver).parseClaimsJws(jwt);

			return claimsJws.getBody();
		} catch (SignatureException e) {
			log.debug("invalid access token signature - " + e.getMessage());
			throw new IllegalArgumentException("Invalid JWT signature.", e);
		} catch (Exception e) {
			log.debug("invalid access token JWT - " + e.getMessage());
			throw new IllegalArgumentException("Invalid JWT.", e);
		}
	}

}
