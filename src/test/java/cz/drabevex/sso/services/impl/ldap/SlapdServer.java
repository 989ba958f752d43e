/*
 * Runs a slapd process for tests and fills it with entries. start writes slapd.conf into a fresh
 * temporary directory with an mdb database under db, picks a free port and launches slapd logging
 * to slapd.log. It then waits until the port accepts connections and adds the base, users and
 * groups entries. Every add opens its own connection, binds as the manager and disconnects. close
 * stops the process and deletes the directory, and start calls it itself when setup fails.
 */
package cz.drabevex.sso.services.impl.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Test helper: a Debian slapd (package slapd) on a free loopback port, with its configuration and
 * database in a temporary directory, holding ou=users and ou=groups under BASE_DN. Only the manager
 * (rootdn) reads; users may only bind. close() stops it and removes the directory.
 */
public final class SlapdServer implements AutoCloseable {

	public static final String BASE_DN = "dc=example,dc=com";
	public static final String MANAGER_DN = "cn=manager," + BASE_DN;
	public static final String MANAGER_PASSWORD = "manager-secret";
	public static final String USERS_DN = "ou=users," + BASE_DN;
	public static final String GROUPS_DN = "ou=groups," + BASE_DN;

	private final Path dir;
	private final int port;
	private final Process process;

	private SlapdServer(Path dir, int port, Process process) {
		this.dir = dir;
		this.port = port;
		this.process = process;
	}

	public static SlapdServer start() throws IOException, InterruptedException, LDAPException {
		Path dir = Files.createTempDirectory("slapd");
		Files.createDirectory(dir.resolve("db"));
		// The last rule lets anonymous clients only authenticate and gives everyone else no
		// access; the rootdn is outside access rules in slapd, so the manager can still read and
		// write.
		String conf = "include /etc/ldap/schema/core.schema\n"
				+ "include /etc/ldap/schema/cosine.schema\n"
				+ "include /etc/ldap/schema/inetorgperson.schema\n"
				+ "modulepath /usr/lib/ldap\n"
				+ "moduleload back_mdb\n"
				+ "pidfile " + dir.resolve("slapd.pid") + "\n"
				+ "database mdb\n"
				+ "maxsize 10485760\n"
				+ "suffix \"" + BASE_DN + "\"\n"
				+ "rootdn \"" + MANAGER_DN + "\"\n"
				+ "rootpw " + MANAGER_PASSWORD + "\n"
				+ "directory " + dir.resolve("db") + "\n"
				+ "access to * by anonymous auth by * none\n";
		Files.write(dir.resolve("slapd.conf"), conf.getBytes(StandardCharsets.UTF_8));
		int port = freePort();
		File log = dir.resolve("slapd.log").toFile();
		// -d 0 keeps slapd in the foreground so this Process is slapd itself; stdout and stderr
		// both go to slapd.log, which waitForPort reports if startup fails.
		Process process = new ProcessBuilder("/usr/sbin/slapd", "-d", "0", "-h", "ldap://127.0.0.1:" + port + "/", "-f",
				dir.resolve("slapd.conf").toString()).redirectErrorStream(true).redirectOutput(log).start();
		SlapdServer server = new SlapdServer(dir, port, process);
		try {
			server.waitForPort();
			server.add(BASE_DN, new String[] { "dcObject", "organization" }, "dc", "example", "o", "example");
			server.add(USERS_DN, new String[] { "organizationalUnit" }, "ou", "users");
			server.add(GROUPS_DN, new String[] { "organizationalUnit" }, "ou", "groups");
		} catch (IOException | LDAPException | RuntimeException e) {
			server.close();
			throw e;
		}
		return server;
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	private void waitForPort() throws IOException, InterruptedException {
		// Up to 100 tries, each a 200 ms connect plus a 100 ms sleep on failure, so about 30
		// seconds at most; a dead process ends the wait early.
		for (int i = 0; i < 100; i++) {
			if (!process.isAlive()) {
				break;
			}
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 200);
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IOException("slapd did not start: " + new String(Files.readAllBytes(dir.resolve("slapd.log")), StandardCharsets.UTF_8));
	}

	public int getPort() {
		return port;
	}

	/**
	 * Adds uid=UID,ou=users as an inetOrgPerson (listing its superclasses, as directories do) with the (clear text) password; returns its DN.
	 */
	public String addUser(String uid, String password) throws LDAPException {
		String dn = "uid=" + uid + "," + USERS_DN;
		// The password is stored exactly as given in userPassword, and the three object classes
		// are listed for the inetOrgPerson entry.
		add(dn, new String[] { "person", "organizationalPerson", "inetOrgPerson" }, "uid", uid, "cn", uid, "sn", uid, "userPassword", password);
		return dn;
	}

	/**
	 * Adds cn=NAME,ou=groups as a groupOfNames of the members; returns its DN.
	 */
	public String addGroup(String name, String... memberDns) throws LDAPException {
		String dn = "cn=" + name + "," + GROUPS_DN;
		LDAPAttributeSet attrs = new LDAPAttributeSet();
		attrs.add(new LDAPAttribute("objectClass", "groupOfNames"));
		attrs.add(new LDAPAttribute("cn", name));
		// With no member DNs the member attribute has no values; groupOfNames requires member, so
		// slapd would reject such a group.
		attrs.add(new LDAPAttribute("member", memberDns));
		withManager(conn -> conn.add(new LDAPEntry(dn, attrs)));
		return dn;
	}

	private void add(String dn, String[] objectClasses, String... attrValuePairs) throws LDAPException {
		LDAPAttributeSet attrs = new LDAPAttributeSet();
		attrs.add(new LDAPAttribute("objectClass", objectClasses));
		// Values come as name, value pairs; an odd count makes the last name read past the array
		// and throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < attrValuePairs.length; i += 2) {
			attrs.add(new LDAPAttribute(attrValuePairs[i], attrValuePairs[i + 1]));
		}
		withManager(conn -> conn.add(new LDAPEntry(dn, attrs)));
	}

	private interface LDAPAction {
		void run(LDAPConnection conn) throws LDAPException;
	}

	/**
	 * A new connection per call, bound with LDAPv3 as the rootdn; disconnect runs in finally even
	 * if the bind or the action throws.
	 */
	private void withManager(LDAPAction action) throws LDAPException {
		LDAPConnection conn = new LDAPConnection();
		conn.connect("127.0.0.1", port);
		try {
			conn.bind(LDAPConnection.LDAP_V3, MANAGER_DN, MANAGER_PASSWORD.getBytes(StandardCharsets.UTF_8));
			action.run(conn);
		} finally {
			conn.disconnect();
		}
	}

	@Override
	public void close() throws IOException, InterruptedException {
		// Waiting for the exit first means slapd no longer writes into the directory while it is
		// deleted.
		process.destroy();
		process.waitFor();
		try (Stream<Path> files = Files.walk(dir)) {
			// Reverse order puts children before their parents, so each directory is empty when
			// its turn comes; a failed delete is ignored.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
