package cz.drabevex.sso.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import cz.drabevex.apacheds.ApacheDSUtils;
import cz.drabevex.apacheds.Group;
import cz.drabevex.apacheds.User;
import cz.drabevex.sso.server.resources.DSUsersResource;
import cz.drabevex.sso.server.resources.SsoTestSetup;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.server.core.api.CoreSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.restlet.Context;
import org.restlet.data.Method;
import org.restlet.routing.Router;

class ApacheDSServiceTest {

	@TempDir
	Path dir;

	@Test
	void usersAndGroupsAreServedOverLdapAcrossRestarts() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String userDn = ApacheDSUtils.userDn("ou=users", "jdoe").toString();

		ApacheDSService ds = new ApacheDSService(dir.toString(), "127.0.0.1", port, false, null, null, 0, null);
		ds.start();
		try {
			CoreSession admin = ds.getAdminSession();
			User user = new User("jdoe");
			user.setSn("Doe");
			user.setMail("jdoe@example.test");
			ApacheDSUtils.addUser(admin, "ou=users", user, "Secret-1");
			User disabled = new User("off");
			disabled.setSn("Off");
			disabled.setAccountDisabled(true);
			ApacheDSUtils.addUser(admin, "ou=users", disabled, "Secret-1");
			Group group = new Group("staff");
			group.setMember(new TreeSet<>(Set.of(userDn)));
			ApacheDSUtils.addGroup(admin, "ou=users", group);
			// the read rights that ApacheDSSetup grants its manager account
			ApacheDSUtils.grantAccessRights(admin, userDn, "ou=users", "kshieldACI", ApacheDSUtils.getManagerACI(userDn));
		} finally {
			ds.stop();
		}

		// the second start finds the schema partition filled and the entries stored
		ds = new ApacheDSService(dir.toString(), "127.0.0.1", port, false, null, null, 0, null);
		ds.start();
		try {
			assertEquals(Set.of("jdoe", "off", "staff"), searchNames(port, userDn, "Secret-1"));
			assertThrows(LDAPException.class, () -> searchNames(port, ApacheDSUtils.userDn("ou=users", "off").toString(), "Secret-1"));

			// the admin page's list, as its route is called
			KeyShieldServiceLocator.getInstance().setApacheDS(ds);
			Router root = new Router(new Context());
			root.attach("private/json/ds/user", DSUsersResource.class);
			String list = SsoTestSetup.handle(root, Method.GET, "private/json/ds/user", "127.0.0.1", null).getEntity().getText();
			assertTrue(list.contains("\"name\":\"staff\"") && list.contains("\"name\":\"jdoe\""), list);

			CoreSession admin = ds.getAdminSession();
			assertEquals("jdoe@example.test", ApacheDSUtils.readUser(admin, "ou=users", "jdoe").getMail());
			// the password is stored salted
			String stored = new String(admin.lookup(new Dn(userDn)).get("userPassword").getBytes(), StandardCharsets.UTF_8);
			assertTrue(stored.startsWith("{SSHA}"), stored);
			// the user page reads the account state that a save writes back
			assertTrue(ApacheDSUtils.readUser(admin, "ou=users", "off").isAccountDisabled());
			ApacheDSUtils.removeUser(admin, "ou=users", "jdoe");
			ApacheDSUtils.removeUser(admin, "ou=users", "staff");
			assertTrue(ApacheDSUtils.getUsers(admin, "ou=users", "jdoe").isEmpty());
			assertTrue(ApacheDSUtils.getGroups(admin, "ou=users", "").isEmpty());
		} finally {
			ds.stop();
		}
	}

	private static Set<String> searchNames(int port, String bindDn, String password) throws LDAPException {
		LDAPConnection conn = new LDAPConnection();
		conn.connect("127.0.0.1", port);
		try {
			conn.bind(LDAPConnection.LDAP_V3, bindDn, password.getBytes(StandardCharsets.UTF_8));
			LDAPSearchResults results = conn.search("ou=users", LDAPConnection.SCOPE_ONE,
					"(|(objectClass=person)(objectClass=groupOfNames))", new String[] { "cn" }, false);
			Set<String> names = new TreeSet<>();
			while (results.hasMore()) {
				names.add(results.next().getAttribute("cn").getStringValue());
			}
			return names;
		} finally {
			conn.disconnect();
		}
	}
}
