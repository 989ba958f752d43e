package cz.drabevex.sso.services.impl.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.sso.config.AppConfig;
import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.ManualAuthProcessor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * A GENERIC "ldap" instance of the configuration, pointed at a slapd, as LDAPConnectorServiceImpl
 * builds it (pooled, the default).
 */
class SimpleLDAPConnectorTest {

	private static SlapdServer slapd;
	private static String aliceDn;
	private static String staffDn;

	@TempDir
	Path tmp;

	@BeforeAll
	static void startDirectory() throws Exception {
		slapd = SlapdServer.start();
		aliceDn = slapd.addUser("alice", "alice-secret");
		slapd.addUser("bob", "bob-secret");
		staffDn = slapd.addGroup("staff", aliceDn);
	}

	@AfterAll
	static void stopDirectory() throws Exception {
		slapd.close();
	}

	private LDAPConnectorServiceImpl service(int... ports) throws Exception {
		List<String> servers = new ArrayList<>();
		for (int port : ports) {
			servers.add("{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"ssl\":false}");
		}
		Properties p = new Properties();
		p.setProperty("ldap_instances", "main");
		p.setProperty("ldap_main_ldapServerType", "GENERIC");
		p.setProperty("ldap_main_ldapServers", Multivalue.make(servers, ','));
		p.setProperty("ldap_main_mgrUser", SlapdServer.MANAGER_DN);
		p.setProperty("ldap_main_mgrPassword", SlapdServer.MANAGER_PASSWORD);
		p.setProperty("ldap_main_searchBase", SlapdServer.BASE_DN);
		p.setProperty("ldap_main_userIdAttribute", "uid");
		p.setProperty("ldap_main_mmLoginAttributes", "uid");
		p.setProperty("ldap_main_enableUIDMethod", "true");
		p.setProperty("ldap_main_optionalAPIAttributes", "x-memberOf");
		AppConfig config = new AppConfig(new BasicFilePathProvider(tmp.toString()));
		config.init();
		config.load(p);
		return new LDAPConnectorServiceImpl(config);
	}

	/** Collects what an authentication reports: the DN and attributes, or "failed: reason". */
	private static class Result implements ManualAuthProcessor {
		String dn;
		Map<String, Object> attributes;
		String failure;

		@Override
		public void onManualAuthOK(ConnectorDn dn, Map<String, Object> attributes) {
			this.dn = dn.getDn();
			this.attributes = attributes;
		}

		@Override
		public void onManualAuthFailed(String reason, Exception cause) {
			failure = reason;
		}
	}

	private static Result auth(DirectoryConnector connector, String login, String password) {
		Result r = new Result();
		connector.authUser(login, password, r);
		return r;
	}

	@Test
	void userFoundByNameAuthenticatedByPasswordWithItsGroups() throws Exception {
		LDAPConnectorServiceImpl service = service(slapd.getPort());
		try {
			DirectoryConnector connector = service.getConnector("main");
			Result found = new Result();
			connector.uidAuth("alice", null, found);
			assertEquals(aliceDn, found.dn);
			assertArrayEquals(new String[] { staffDn }, (String[]) found.attributes.get("x-memberof"));

			assertEquals(aliceDn, auth(connector, "userpass://alice", "alice-secret").dn);
			assertEquals("Invalid username or password.", auth(connector, "userpass://alice", "wrong").failure);
			assertEquals("Invalid username or password.", auth(connector, "userpass://nobody", "alice-secret").failure);
			// only the manager may search: a pooled connection that a user bound is bound back first
			assertEquals("bob", auth(connector, "userpass://bob", "bob-secret").attributes.get("uid"));
		} finally {
			service.stop();
		}
	}

	@Test
	void serverThatIsDownIsSkippedForTheNextOne() throws Exception {
		LDAPConnectorServiceImpl service = service(freePort(), slapd.getPort());
		try {
			assertEquals(aliceDn, auth(service.getConnector("main"), "userpass://alice", "alice-secret").dn);
		} finally {
			service.stop();
		}
	}

	@Test
	void connectorTestReportsItsOnlyServerDown() throws Exception {
		LDAPConnectorServiceImpl service = service(freePort());
		Logger logger = (Logger) LoggerFactory.getLogger(SimpleLDAPConnector.class);
		ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		logger.addAppender(log);
		try {
			DirectoryConnector connector = service.getConnector("main");
			assertEquals("LDAP error", auth(connector, "userpass://alice", "alice-secret").failure);

			new ConnectorTestTask(connector).run();
			assertTrue(log.list.stream().anyMatch(e -> e.getLevel() == Level.ERROR && e.getFormattedMessage().contains("still unreachable")),
					log.list.toString());
		} finally {
			logger.detachAppender(log);
			service.stop();
		}
	}

	@Test
	void groupsThatAreMembersOfEachOtherResolveToTheirUsers() throws Exception {
		String loopA = slapd.addGroup("loop-a", "cn=loop-b," + SlapdServer.GROUPS_DN, staffDn);
		slapd.addGroup("loop-b", loopA);
		LDAPConnectorServiceImpl service = service(slapd.getPort());
		try {
			assertEquals(Set.of(aliceDn), service.getConnector("main").resolveGroupMembers(loopA, new TreeSet<>(), new TreeSet<>()));
		} finally {
			service.stop();
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}
}
