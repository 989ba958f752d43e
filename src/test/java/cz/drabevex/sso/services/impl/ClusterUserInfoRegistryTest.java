package cz.drabevex.sso.services.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.sso.cluster.SSOClusterNode;
import cz.drabevex.sso.config.AppConfig;
import cz.drabevex.sso.services.ConnectorDn;
import cz.drabevex.sso.services.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two cluster nodes on loopback, configured and started as ServiceProviderImpl does, each with the
 * registry TDPSSOService keeps its users in.
 */
class ClusterUserInfoRegistryTest {

	private static final String FDN = "uid=alice,ou=users,dc=example,dc=com";

	@TempDir
	Path base;

	@Test
	void userAddedOnOneNodeIsFoundOnTheOtherUntilLogout() throws Exception {
		// the cluster's cipher, as KShieldApplication adds it at start
		Security.addProvider(new BouncyCastleProvider());
		int port1 = freePort(), port2 = freePort();
		SSOClusterNode node1 = start(port1, port2), node2 = start(port2, port1);
		try {
			ClusterUserInfoRegistry reg1 = new ClusterUserInfoRegistry(node1, null), reg2 = new ClusterUserInfoRegistry(node2, null);
			UserInfo alice = UserInfo.getInstance(true, "10.0.0.7", false, new ConnectorDn("main", "uid=alice,ou=users", FDN), "alice",
					UserInfo.AUTH_UID, 1L, null, null, Map.of("x-userid", "alice"), null, "s-1");
			alice.addHWTokenIds("T-1");
			alice.setLoginName("alice");
			reg1.add(alice);

			assertEquals(FDN, reg2.getUserInfoByIP("10.0.0.7").getFDN());
			assertEquals(FDN, reg2.getUserList().iterator().next().getFDN());
			assertEquals(FDN, reg2.getUserInfoBySession("s-1").getFDN());
			assertTrue(reg2.updateSessionHWTokenInfo("s-1", "T-1").isHwTokenPresent());
			assertTrue(reg1.getUserInfoByIP("10.0.0.7").isHwTokenPresent());
			assertTrue(reg1.checkHWToken("s-1", "T-1"));
			assertTrue(reg2.keepalive("10.0.0.7", "main", "alice"));

			assertEquals(FDN, reg1.remove(alice).getFDN());
			assertNull(reg1.getUserInfoByIP("10.0.0.7").getFDN());
			assertNull(reg2.getUserInfoByIP("10.0.0.7").getFDN());
			assertTrue(reg2.getUserList().isEmpty());
		} finally {
			node1.stop();
			node2.stop();
		}
	}

	@Test
	void userWithListAttributeKeepsItsClusterForm() throws Exception {
		// a list value, as the Azure AD connector gives businessPhones
		UserInfo bob = UserInfo.getInstance(true, "10.0.0.8", false, new ConnectorDn("main", "uid=bob,ou=users", "uid=bob,ou=users,dc=example,dc=com"), "bob",
				UserInfo.AUTH_UID, 1L, null, null, Map.of("businessPhones", List.of("100", "200"), "x-userid", "bob"), null, "s-2");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bob.writeData(new DataOutputStream(bytes));
		UserInfo copy = new UserInfo();
		copy.readData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertArrayEquals(new String[] { "100", "200" }, copy.getAttributeValues("businessPhones"));
		assertEquals("bob", copy.getAttribute("x-userid"));
		assertEquals("s-2", copy.getSessionId());
	}

	private SSOClusterNode start(int port, int peer) throws Exception {
		Properties p = new Properties();
		p.setProperty("enableClustering", "true");
		p.setProperty("clusterNodeAddress", "127.0.0.1");
		p.setProperty("clusterNodePort", Integer.toString(port));
		p.setProperty("clusterNodes", "127.0.0.1:" + peer);
		AppConfig config = new AppConfig(new BasicFilePathProvider(base.toString()));
		config.init();
		config.load(p);
		SSOClusterNode node = new SSOClusterNode(config);
		node.start();
		return node;
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}
}
