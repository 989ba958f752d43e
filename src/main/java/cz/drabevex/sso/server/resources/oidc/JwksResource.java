package cz.drabevex.sso.server.resources.oidc;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;

import cz.drabevex.sso.cert.CertificateWithPrivateKey;
import cz.drabevex.sso.server.resources.APIResource;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;

/**
 * Public keys of the OIDC signing certificates as a JWK set; the key ID is the certificate alias,
 * the "kid" of the tokens the OIDC service signs.
 */
public class JwksResource extends APIResource {

	@Get("json")
	public Representation getKeys() {
		List<JWK> keys = new ArrayList<>();
		for (Map.Entry<String, CertificateWithPrivateKey> entry : locator.getOidcService().getSigningCertificates().entrySet()) {
			keys.add(new RSAKey.Builder((RSAPublicKey) entry.getValue().getCertificate().getPublicKey())
				.keyUse(KeyUse.SIGNATURE)
				.algorithm(JWSAlgorithm.RS256)
				.keyID(entry.getKey())
				.build());
		}
		return new StringRepresentation(new JWKSet(keys).toString(), MediaType.APPLICATION_JSON);
	}

}
