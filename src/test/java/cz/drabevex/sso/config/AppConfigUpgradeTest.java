/*
 * Feeds AppConfig.upgradeFromV6 a version 6 property set plus a PKCS#12 keystore on disk, then
 * checks the version 9 result. Plain values survive, and multivalues and JSON objects still parse.
 * The old web and https settings become two webHost instances, and the keystore ends up in the CA
 * store as a key entry. writePKCS12 runs before the upgrade because the upgrade imports that file.
 */
package cz.drabevex.sso.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.sso.services.KShieldUser;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppConfigUpgradeTest {

	@TempDir
	Path base;

	@Test
	void version6FileKeepsItsValuesAndHttpsKeystoreBecomesCertificate() throws Exception {
		FilePathProvider paths = new BasicFilePathProvider(base.toString());
		// The keystore goes into keys/httpsKeystore under base, the directory where the
		// httpsKeystore value portal.p12 is found.
		writePKCS12(base.resolve("keys/httpsKeystore/portal.p12"), "secret");
		Properties v6 = new Properties();
		v6.setProperty("configVersion", "6");
		v6.setProperty("webAddress", "127.0.0.1");
		v6.setProperty("webPort", "8080");
		v6.setProperty("webHTTPMode", "API");
		v6.setProperty("httpsPort", "8443");
		v6.setProperty("httpsKeystore", "portal.p12");
		v6.setProperty("httpsKeystorePassword", "secret");
		v6.setProperty("webPassword", "admin-pw");
		// After the upgrade, this user list is read from the authentication section, not from the
		// top level.
		v6.setProperty("kshieldUsers", Multivalue.escapeValue("{\"dn\":\"cn=boss,o=org\",\"adminUser\":true}"));
		// The quoted target comes back unquoted as a single list item.
		v6.setProperty("broadcastTargets", "\"127.0.0.1:9011\"");
		v6.setProperty("httpclient_instances", "crm");
		v6.setProperty("httpclient_crm_url", "http://127.0.0.1:8080/ntfy");

		AppConfig config = AppConfig.upgradeFromV6(v6, paths);

		// The upgraded configuration carries version 9.
		assertEquals(9, config.getInt("configVersion"));
		assertEquals("admin-pw", config.get("webPassword"));
		assertEquals("cn=boss,o=org", config.getSection("authentication").getObjects("kshieldUsers", KShieldUser.class).get(0).getDn());
		assertEquals(List.of("127.0.0.1:9011"), config.getValues("broadcastTargets"));
		ConfigSection ntfy = config.getInstance("httpclient", "crm");
		assertEquals("http://127.0.0.1:8080/ntfy", ntfy.get("url"));
		// version 6 default, the version 9 one is true
		assertFalse(ntfy.getBoolean("enabled"));

		// webAddress, webPort and webHTTPMode API become the http instance, with the API on and
		// the admin interface off.
		ConfigSection http = config.getInstance("webHost", "http");
		assertEquals("127.0.0.1", http.get("address"));
		assertEquals(8080, http.getInt("port"));
		assertTrue(http.getBoolean("apiEnabled"));
		assertFalse(http.getBoolean("adminEnabled"));
		// httpsPort becomes the https instance, with ssl and the admin interface on.
		ConfigSection https = config.getInstance("webHost", "https");
		assertEquals(8443, https.getInt("port"));
		assertTrue(https.getBoolean("ssl"));
		assertTrue(https.getBoolean("adminEnabled"));
		// The keystore setting becomes a certificate reference named portal, the file name without
		// .p12.
		assertEquals("portal", https.get("httpsCertificate"));
		// The keystore password is not carried into the https instance.
		assertNull(config.getConfigProperties().getProperty("webHost_https_httpsKeystorePassword"));
		KeyStore ca = KeyStore.getInstance("JKS");
		try (InputStream in = Files.newInputStream(base.resolve("keys/ca.store"))) {
			// The CA store is a JKS file opened with the caKeystorePassword that the upgrade put
			// into the configuration.
			ca.load(in, config.get("caKeystorePassword").toCharArray());
		}
		// The imported key entry is found under portal in ca.store.
		assertTrue(ca.isKeyEntry("portal"));
	}

	private static void writePKCS12(Path file, String password) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name dn = new X500Name("CN=portal");
		// A self-signed certificate valid for one day (86400000 ms), with the same name as subject
		// and issuer.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), dn, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		// The alias and the file name are both portal.
		p12.setKeyEntry("portal", pair.getPrivate(), password.toCharArray(), new Certificate[] { cert });
		// keys/httpsKeystore does not exist in a fresh temporary directory, so it is created
		// first.
		Files.createDirectories(file.getParent());
		try (OutputStream out = Files.newOutputStream(file)) {
			p12.store(out, password.toCharArray());
		}
	}
}
