/*
 * Creates an API CA in a temporary key store and builds the auth certificate service on it with 60
 * and 15 seconds. It then issues a user authentication certificate for alice from connector main.
 * The certificate must verify against the service's CA certificate, span 75 seconds, and carry
 * exactly two other-name alternative names: the connector id and the user id.
 */
package cz.drabevex.sso.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.drabevex.sso.cert.CertificateAuthorityImpl;
import cz.drabevex.sso.cert.CertificateInfo;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.CertificateServiceImpl;
import cz.drabevex.sso.cert.CertificateVerifier;
import cz.drabevex.sso.cert.CertificateWithPrivateKey;
import cz.drabevex.sso.cert.KeyAlgorithm;
import cz.drabevex.sso.cert.SubjectAlternativeName;
import cz.drabevex.sso.services.AuthCertService;
import cz.drabevex.sso.services.ClientInfo;
import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.UserInfo;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthCertServiceImplTest {

	@Test
	void userAuthCertificateIsAcceptedAndReadAsTheSAMLAndOIDCLoginsDo(@TempDir Path keys) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		CertificateService certService = new CertificateServiceImpl(keys.toString(), "store-pass");
		CertificateWithPrivateKey apiCa = certService.getCA().createSelfsignedCertificate(KeyAlgorithm.RSA, "cn=API CA", 1, 2048, 6, true);
		// Stored as alias api in the ca store, which is the alias the CertificateAuthorityImpl
		// below signs with.
		certService.store("ca", "api", apiCa.getCertificate(), apiCa.getPrivateKey());
		// as KShieldApplication.initAPIAuthService creates it, with the default validity and skew (seconds)
		AuthCertService service = new AuthCertServiceImpl(new CertificateAuthorityImpl(certService.getStore("ca"), "api"),
				certService.getStorePassword("ca"), 60, 15);

		UserInfo user = UserInfo.getInstance(false, "127.0.0.1", true, new ConnectorDn("main", "uid=alice", "uid=alice,ou=users,dc=example,dc=com"),
				"alice", UserInfo.AUTH_UID, System.currentTimeMillis(), null, "Manual", new TreeMap<>(), new ClientInfo(), "s1");
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(service.generateUserAuthCert(user, "cert-session-1")));

		CertificateVerifier.verify(cert, service.getCACertificate());
		// 75000 ms is the 60 plus 15 seconds passed above; the 1000 ms delta allows for second
		// rounding of the validity dates.
		assertEquals(75000, cert.getNotAfter().getTime() - cert.getNotBefore().getTime(), 1000);
		Map<String, String> ids = new TreeMap<>();
		for (SubjectAlternativeName san : new CertificateInfo("authCert", cert, false).getAltNames()) {
			// Each key joins the name type and the OID, so the map equality checks every
			// alternative name by both.
			ids.put(san.getType() + ":" + san.getOid(), san.getValue());
		}
		// The UID OID carries the connector id main, not the user name, and the CN OID carries the
		// user id alice.
		assertEquals(Map.of("OTHER:" + AuthCertInfo.DS_OID_UID.getId(), "main", "OTHER:" + AuthCertInfo.DS_OID_CN.getId(), "alice"), ids);
	}
}
