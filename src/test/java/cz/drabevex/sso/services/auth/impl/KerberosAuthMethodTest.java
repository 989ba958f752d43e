package cz.drabevex.sso.services.auth.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.util.Base64;
import cz.drabevex.sso.server.resources.SsoTestSetup;
import cz.drabevex.sso.services.AuthContext;
import cz.drabevex.sso.services.KShieldApplicationInterface;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.LDAPTaskExecutor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.ap.ApOptions;
import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.apache.kerby.kerberos.kerb.type.ap.Authenticator;
import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionKey;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.apache.kerby.kerberos.kerb.type.base.NameType;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;
import org.apache.kerby.kerberos.kerb.type.base.TransitedEncoding;
import org.apache.kerby.kerberos.kerb.type.base.TransitedEncodingType;
import org.apache.kerby.kerberos.kerb.type.ticket.EncTicketPart;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;
import org.apache.kerby.kerberos.kerb.type.ticket.TicketFlags;
import org.junit.jupiter.api.Test;

class KerberosAuthMethodTest {

	/** AP-REQ for jdoe@EXAMPLE.TEST to HTTP/sso.example.test, sealed with the key in cz/drabevex/kerberos/http.keytab. */
	private static String apReq() throws Exception {
		long now = System.currentTimeMillis();
		EncryptionKey session = EncryptionHandler.random2Key(EncryptionType.AES128_CTS_HMAC_SHA1_96);
		EncTicketPart part = new EncTicketPart();
		part.setFlags(new TicketFlags(0));
		part.setKey(session);
		part.setCrealm("EXAMPLE.TEST");
		part.setCname(new PrincipalName("jdoe", NameType.NT_PRINCIPAL));
		TransitedEncoding transited = new TransitedEncoding();
		transited.setTrType(TransitedEncodingType.DOMAIN_X500_COMPRESS);
		transited.setContents(new byte[0]);
		part.setTransited(transited);
		part.setAuthTime(new KerberosTime(now));
		part.setEndTime(new KerberosTime(now + 3600000L));
		byte[] serviceKey = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
		EncryptedData encPart = EncryptionHandler.encrypt(KrbCodec.encode(part),
				new EncryptionKey(EncryptionType.AES128_CTS_HMAC_SHA1_96, serviceKey), KeyUsage.KDC_REP_TICKET);
		encPart.setKvno(3);
		Ticket ticket = new Ticket();
		ticket.setRealm("EXAMPLE.TEST");
		ticket.setSname(new PrincipalName("HTTP/sso.example.test", NameType.NT_SRV_INST));
		ticket.setEncryptedEncPart(encPart);

		Authenticator authenticator = new Authenticator();
		authenticator.setAuthenticatorVno(5);
		authenticator.setCrealm("EXAMPLE.TEST");
		authenticator.setCname(new PrincipalName("jdoe", NameType.NT_PRINCIPAL));
		authenticator.setCtime(new KerberosTime(now / 1000 * 1000));
		authenticator.setCusec(123);
		ApReq req = new ApReq();
		req.setApOptions(new ApOptions());
		req.setTicket(ticket);
		req.setEncryptedAuthenticator(EncryptionHandler.encrypt(KrbCodec.encode(authenticator), session, KeyUsage.AP_REQ_AUTH));
		return Base64.encodeBytes(KrbCodec.encode(req));
	}

	@Test
	void refusesTheSameTokenTheSecondTime() throws Exception {
		List<String> failures = new ArrayList<>();
		String keytab = new File(getClass().getResource("/cz/drabevex/kerberos/http.keytab").toURI()).getPath();
		FilePathProvider paths = relativePath -> keytab;
		KeyShieldServiceLocator.getInstance().setApplication(SsoTestSetup.stub(KShieldApplicationInterface.class, Map.of("getFilePathProvider", paths)));
		LDAPTaskExecutor executor = SsoTestSetup.stub(LDAPTaskExecutor.class, Map.of());
		LDAPConnector connector = SsoTestSetup.stub(LDAPConnector.class, Map.of("getTaskExecutor", executor, "getID", "ldap1"));
		ConfigSection ldap = new ConfigSection("ldap");
		ldap.add("kerberosClockSkew", 300);
		ldap.add("kerberosServicePrincipal", "HTTP/sso.example.test");
		ldap.add("kerberosKeytab", "http.keytab");
		KerberosAuthMethod method = new KerberosAuthMethod(true, connector, ldap);
		AuthContext answers = SsoTestSetup.stub(AuthContext.class, Map.of("getClientOS", "Windows"));
		// the client message of each failed(...) call goes to failures
		AuthContext auth = (AuthContext) Proxy.newProxyInstance(AuthContext.class.getClassLoader(), new Class<?>[] { AuthContext.class }, (proxy, m, a) -> {
			if (m.getName().equals("failed")) {
				failures.add((String) a[1]);
			}
			return m.invoke(answers, a);
		});
		String[] args = { "krb5://", "cn=challenge", "ticket:" + apReq() };

		assertTrue(method.auth(auth, args));
		assertEquals(List.of(), failures);
		assertFalse(method.auth(auth, args));
		assertEquals(List.of("Kerberos auth failed! Replayed token!"), failures);
	}
}
