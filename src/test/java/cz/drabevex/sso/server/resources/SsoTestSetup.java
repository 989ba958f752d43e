package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.CertificateServiceImpl;
import cz.drabevex.sso.config.AppConfig;
import cz.drabevex.sso.oidc.OIDCService;
import cz.drabevex.sso.saml.SAMLSPService;
import cz.drabevex.sso.saml.SAMLService;
import cz.drabevex.sso.server.restlet.KShieldLocaleProvider;
import cz.drabevex.sso.services.AbstractServiceProvider;
import cz.drabevex.sso.services.ClientInfo;
import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.DirectoryConnectorService;
import cz.drabevex.sso.services.DynamicGroupService;
import cz.drabevex.sso.services.KShieldApplicationInterface;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.impl.TDPSSOService;
import cz.drabevex.sso.services.impl.jwt.JwtAssertionServiceImpl;

import freemarker.template.Configuration;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Method;
import org.restlet.representation.Representation;

/**
 * Test setup: a CA store holding the signing key "signing", a configuration with one SAML SP,
 * OIDC client and JWT SP, the SAML/OIDC/JWT services built from it as the application builds
 * them (KShieldApplicationBase.init*Service), and user "jdoe" logged in at 127.0.0.1.
 */
public class SsoTestSetup {

	public static final String USER_IP = "127.0.0.1";

	public final X509Certificate signingCert;
	public final TDPSSOService ssoService;

	public SsoTestSetup(Path dir) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair kp = gen.generateKeyPair();
		X500Name name = new X500Name("CN=idp.test");
		signingCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		CertificateService certService = new CertificateServiceImpl(dir.toString(), "storepass");
		certService.store("ca", "signing", signingCert, kp.getPrivate());

		AppConfig config = new AppConfig(new BasicFilePathProvider(dir.toString()));
		config.init();
		config.load(properties());

		KeyShieldServiceLocator locator = KeyShieldServiceLocator.getInstance();
		locator.setApplication(stub(KShieldApplicationInterface.class, Map.of("getServerConfig", config)));
		locator.setCertificateService(certService);
		locator.setAuditConfiguration(new AuditConfiguration(config.getSection("auditLog")));
		Configuration freemarker = new Configuration(Configuration.VERSION_2_3_32);
		freemarker.setClassForTemplateLoading(SsoTestSetup.class, "/dynamic");
		locator.setFreemarkerConfig(freemarker);
		locator.setLocaleProvider(new KShieldLocaleProvider(new Locale("en")));

		Messages msg = new Messages();
		SAMLService samlService = new SAMLService();
		samlService.configure(config, certService, msg);
		locator.setSamlService(samlService);
		SAMLSPService samlSPService = new SAMLSPService();
		samlSPService.configure(config, certService, msg);
		locator.setSamlSPService(samlSPService);
		OIDCService oidcService = new OIDCService();
		oidcService.configure(config, certService, msg);
		locator.setOidcService(oidcService);
		JwtAssertionServiceImpl jwtService = new JwtAssertionServiceImpl(certService);
		jwtService.configure(config, msg);
		locator.setJwtService(jwtService);
		if (!msg.getMessages().isEmpty()) {
			throw new IllegalStateException(msg.getMessages().get(0).getMessage());
		}

		DirectoryConnector connector = stub(DirectoryConnector.class, Map.of("getUserIdAttribute", "uid", "getID", "ldap1"));
		ssoService = new TDPSSOService(null, stub(DirectoryConnectorService.class, Map.of("getConnector", connector)),
				stub(DynamicGroupService.class, Map.of("forUser", Optional.empty())), null, 60, 5, null, 0);
		locator.setSSOServiceProvider(serviceProvider(ssoService));

		Map<String, Object> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		attributes.put("uid", "jdoe");
		attributes.put("mail", "jdoe@example.test");
		attributes.put("cn", "John Doe");
		ssoService.auth(UserInfo.getInstance(true, USER_IP, false, new ConnectorDn("ldap1", "cn=jdoe", "cn=jdoe,o=test"), "jdoe",
				UserInfo.AUTH_UID, System.currentTimeMillis(), null, "Manual", attributes, new ClientInfo(), "session1"));
	}

	private static Properties properties() {
		Properties p = new Properties();
		p.setProperty("samlidp.entityId", "https://idp.test/");
		p.setProperty("samlsp_instances", "sp1");
		p.setProperty("samlsp_sp1_providerName", "https://sp.test/");
		p.setProperty("samlsp_sp1_nameIdAttribute", "uid");
		p.setProperty("samlsp_sp1_signatureAlgorithm", "SHA256");
		p.setProperty("samlsp_sp1_samlspCertificate", "signing");
		p.setProperty("samlsp_sp1_samlspEnableLogin", "false");
		p.setProperty("samlsp_sp1_samlspLoginRedirectURI", "");
		p.setProperty("samlsp_sp1_attributeValues", Multivalue.make(Arrays.asList("{\"name\":\"mail\",\"ldapAttribute\":\"mail\"}"), ','));
		// this server's own SP side, registered above as sp1 and trusting the IdP above: it reads the IdP's responses
		p.setProperty("saml_sp.entityId", "https://sp.test/");
		p.setProperty("samlidps_instances", "idp1");
		p.setProperty("samlidps_idp1_providerName", "https://idp.test/");
		p.setProperty("samlidps_idp1_samlidpCertificate", "signing");

		p.setProperty("oidcrp.issuerURL", "https://idp.test/oidc/");
		p.setProperty("oidcrp.signingCertificates", "signing");
		p.setProperty("oidcclient_instances", "c1");
		p.setProperty("oidcclient_c1_clientId", "client1");
		p.setProperty("oidcclient_c1_clientSecret", "secret1");
		p.setProperty("oidcclient_c1_redirectUris", "https://rp.test/cb");
		p.setProperty("oidcclient_c1_subjectAttribute", "uid");
		p.setProperty("oidcclient_c1_nameAttribute", "cn");
		p.setProperty("oidcclient_c1_preferredUsernameAttribute", "uid");

		p.setProperty("jwtsp_instances", "j1");
		p.setProperty("jwtsp_j1_issuer", "https://idp.test/");
		p.setProperty("jwtsp_j1_audience", "https://app.test/");
		p.setProperty("jwtsp_j1_subjectAttribute", "uid");
		p.setProperty("jwtsp_j1_jwtspCertificate", "signing");
		p.setProperty("jwtsp_j1_authTarget", "https://app.test/sso");
		p.setProperty("jwtsp_j1_unauthTarget", "https://app.test/login");
		p.setProperty("jwtsp_j1_attributeValues", Multivalue.make(Arrays.asList(
				"{\"name\":\"tenant\",\"constant\":true,\"value\":\"acme\"}",
				"{\"name\":\"email\",\"constant\":false,\"ldapAttribute\":\"mail\"}"), ','));
		return p;
	}

	/**
	 * Handles a request from ip, entity given for POST.
	 */
	public static Response handle(Restlet root, Method method, String path, String ip, Representation entity) {
		Request request = new Request(method, "http://127.0.0.1/" + path);
		request.getResourceRef().setBaseRef("http://127.0.0.1/");
		request.getClientInfo().setAddress(ip);
		request.setEntity(entity);
		Response response = new Response(request);
		root.handle(request, response);
		return response;
	}

	@SuppressWarnings("unchecked")
	public static <T> T stub(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Object ret = answers.get(method.getName());
			if (ret == null && method.getReturnType() == boolean.class) {
				return false;
			}
			if (ret == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
				return 0;
			}
			return ret;
		});
	}

	private static AbstractServiceProvider serviceProvider(TDPSSOService sso) {
		return new AbstractServiceProvider() {
			public void init(cz.drabevex.sso.services.LDAPService directoryService) {}
			public void start() {}
			public void stop() {}
			public void diagnose(String provType, Messages msgs) {}
			public cz.drabevex.sso.services.YellowMessageService getYellowMessageService() { return null; }
			public cz.drabevex.sso.services.SSOService getSSOService() { return sso; }
			public cz.drabevex.sso.services.impl.comm.ConnectionRegistryService getConnectionRegistryService() { return null; }
			public int getConnectedAgentCount() { return 0; }
			public cz.drabevex.sso.services.EventService getEventService() { return null; }
			public cz.drabevex.sso.services.RoleService getRoleService() { return null; }
		};
	}
}
