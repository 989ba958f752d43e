package cz.drabevex.sso.services.impl.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.CertificateServiceImpl;
import cz.drabevex.sso.cert.CertificateWithPrivateKey;
import cz.drabevex.sso.cert.KeyAlgorithm;
import cz.drabevex.sso.config.AppConfig;
import cz.drabevex.sso.services.ConfigProvider;
import cz.drabevex.sso.services.KShieldAlertService;
import cz.drabevex.sso.services.KShieldFeature;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.URIBaseProvider;
import cz.drabevex.sso.services.dynamicgroups.InMemoryDynamicGroupService;
import cz.drabevex.sso.services.impl.ServiceProviderImpl;
import cz.drabevex.sso.services.impl.ldap.LDAPServiceImpl;
import cz.drabevex.sso.services.impl.ldap.SlapdServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client-agent server as KShieldApplication starts it (certificate service, LDAP service,
 * dynamic groups, ServiceProviderImpl init and start), one "if" interface with TLS on loopback, a
 * slapd directory behind it, and an agent speaking the line protocol over a socket.
 */
class AgentLoginTest {

	private static final String IP = "127.0.0.1";

	@TempDir
	Path base;

	@Test
	void agentStartsTlsLogsInIsFoundAtItsIpLogsOutAndIsRefusedAWrongPassword() throws Exception {
		try (SlapdServer slapd = SlapdServer.start(); DatagramSocket agentUdp = new DatagramSocket(0, InetAddress.getByName(IP))) {
			String aliceDn = slapd.addUser("alice", "alice-secret");
			int port = freePort();
			Config config = config(slapd.getPort(), port, agentUdp.getLocalPort());
			Provider provider = new Provider(config);

			KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
			Security.addProvider(new BouncyCastleProvider());
			CertificateService certService = new CertificateServiceImpl(base.resolve("keys").toString(), "store-pass");
			X509Certificate tlsCert = storeTlsCertificate(certService);
			locator.setCertificateService(certService);
			assertTrue(config.validate());
			ServiceProviderImpl services = ServiceProviderImpl.getInstance(provider, new KShieldAlertService());
			locator.setSSOServiceProvider(services);
			locator.setUriBaseProvider(provider);
			LDAPServiceImpl ldap = new LDAPServiceImpl(config);
			locator.setLDAPService(ldap);
			locator.setDynamicGroupService(new InMemoryDynamicGroupService(ldap, config.getInstances("dynamicgroups"),
					config.getGroupInstances("dynamicgroups_ug"), config.getInstances("dynamicgroups_sg")));
			services.setProperty("messageStorePath", base.resolve("db/messages/").toString());
			services.setProperty("keyStorePath", base.resolve("keys").toString());
			services.init(ldap);
			try {
				services.start();
				// the startup broadcast to broadcastTargets
				agentUdp.setSoTimeout(5000);
				agentUdp.receive(new DatagramPacket(new byte[512], 512));

				try (Socket plain = new Socket(IP, port)) {
					plain.setSoTimeout(10000);
					BufferedReader in = new BufferedReader(new InputStreamReader(plain.getInputStream(), StandardCharsets.UTF_8));
					PrintWriter out = new PrintWriter(plain.getOutputStream(), true, StandardCharsets.UTF_8);
					assertEquals("WST READY", in.readLine());
					send(out, "STARTTLS");
					assertEquals("STARTTLS OK", in.readLine());
					Socket socket = startTls(plain, tlsCert);
					in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
					send(out, "HI WST " + IP);
					assertEquals("IP UNIQUE " + IP, in.readLine());
					String greeting = readUntil(in, "OK ");
					byte[] pubKey = Base64.getDecoder().decode(greeting.substring(greeting.indexOf("pubkey:") + "pubkey:".length()));

					send(out, "AUTH userpass://alice " + encrypt(pubKey, "alice-secret"));
					String token = readUntil(in, "TOKEN ").substring("TOKEN 0:".length());
					send(out, "RESP " + response(token, "alice"));
					assertTrue(readUntil(in, "SETAUTH ").startsWith("SETAUTH alice "));
					assertEquals("DYNAMICGROUP CLEAR", readUntil(in, "DYNAMICGROUP "));
					assertEquals(aliceDn, services.getSSOService().getUserInfoByIP(IP, true).getFDN());

					// logging in again on the same connection keeps its one session
					send(out, "AUTH userpass://alice " + encrypt(pubKey, "alice-secret"));
					token = readUntil(in, "TOKEN ").substring("TOKEN 0:".length());
					send(out, "RESP " + response(token, "alice"));
					assertEquals("DYNAMICGROUP CLEAR", readUntil(in, "DYNAMICGROUP "));
					assertEquals(1, services.getSSOService().getUserCount());

					send(out, "LOGOUT");
					assertEquals("OK", in.readLine());
					// the answer to LOGOUT goes out before the session is removed; NOOP's comes after
					send(out, "NOOP");
					assertEquals("OK", in.readLine());
					assertNull(services.getSSOService().getUserInfoByIP(IP, true).getFDN());

					send(out, "AUTH userpass://alice " + encrypt(pubKey, "wrong"));
					assertEquals("FAILED! Invalid username or password.", in.readLine());
					assertNull(services.getSSOService().getUserInfoByIP(IP, true).getFDN());
				}
			} finally {
				services.stop();
				ldap.stop();
			}
		}
	}

	private Config config(int ldapPort, int ifPort, int broadcastPort) throws Exception {
		Properties p = new Properties();
		p.setProperty("ldap_instances", "main");
		p.setProperty("ldap_main_ldapServerType", "GENERIC");
		p.setProperty("ldap_main_ldapServers", Multivalue.make(List.of("{\"host\":\"127.0.0.1\",\"port\":" + ldapPort + ",\"ssl\":false}"), ','));
		p.setProperty("ldap_main_mgrUser", SlapdServer.MANAGER_DN);
		p.setProperty("ldap_main_mgrPassword", SlapdServer.MANAGER_PASSWORD);
		p.setProperty("ldap_main_searchBase", SlapdServer.BASE_DN);
		p.setProperty("ldap_main_userIdAttribute", "uid");
		p.setProperty("if_instances", "main");
		p.setProperty("if_main_serverAddress", IP);
		p.setProperty("if_main_serverPort", Integer.toString(ifPort));
		p.setProperty("if_main_ldap", "main");
		p.setProperty("if_main_ssl", "true");
		p.setProperty("if_main_sslCertificate", "agents");
		p.setProperty("client_instances", "default");
		p.setProperty("broadcastTargets", IP + ":" + broadcastPort);
		p.setProperty("broadcastRepeatCount", "1");
		AppConfig config = new AppConfig(new BasicFilePathProvider(base.toString()));
		config.init();
		config.load(p);
		return config;
	}

	private static X509Certificate storeTlsCertificate(CertificateService certService) throws Exception {
		CertificateWithPrivateKey cert = certService.getCA().createSelfsignedCertificate(KeyAlgorithm.RSA, "cn=" + IP, 1, 2048, 184, false);
		certService.store("ca", "agents", cert.getCertificate(), cert.getPrivateKey());
		return cert.getCertificate();
	}

	/** The agent's side of STARTTLS, trusting the interface's certificate. */
	private static Socket startTls(Socket plain, X509Certificate trusted) throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("if", trusted);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		SSLSocket tls = (SSLSocket) ctx.getSocketFactory().createSocket(plain, IP, plain.getPort(), true);
		tls.startHandshake();
		return tls;
	}

	private static void send(PrintWriter out, String line) {
		out.print(line + "\r\n");
		out.flush();
	}

	private static String readUntil(BufferedReader in, String prefix) throws Exception {
		String line;
		while (!(line = in.readLine()).startsWith(prefix)) {
		}
		return line;
	}

	private static String encrypt(byte[] publicKey, String password) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
		return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
	}

	/** The challenge key XOR the MD5 of the user id, in hex. */
	private static String response(String challengeKey, String userId) throws Exception {
		byte[] key = HexFormat.of().parseHex(challengeKey);
		byte[] secret = MessageDigest.getInstance("MD5").digest(userId.getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < key.length; i++) {
			key[i] ^= secret[i];
		}
		return HexFormat.of().formatHex(key);
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(IP))) {
			return s.getLocalPort();
		}
	}

	/** The configuration and URI bases as the application serves them; no web interface runs here. */
	private static class Provider implements ConfigProvider, URIBaseProvider {
		private final Config config;

		Provider(Config config) {
			this.config = config;
		}

		@Override
		public Config getServerConfig() {
			return config;
		}

		@Override
		public String getURIBase(KShieldFeature feature, String host) {
			return null;
		}

		@Override
		public Set<KShieldFeature> getEnabledFeatures() {
			return EnumSet.noneOf(KShieldFeature.class);
		}
	}
}
