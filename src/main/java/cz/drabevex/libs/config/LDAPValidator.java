/*
 * Validates directory settings by really connecting to a server. validate reads the server list,
 * user and password under their keys and hands them to connect, which tries the servers in list
 * order and returns the first bound connection; then, when checkObjectExistence was called, it
 * reads the object named under dnKey. Connection errors are gathered in a separate Messages and
 * filed under the servers key, while a failed lookup is filed under the DN key. The finally block
 * disconnects whenever a connection was made, whether validation passed or failed.
 */
package cz.drabevex.libs.config;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSESecureSocketFactory;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.ServerAddress;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The directory servers must accept a bind with the manager's name and password; optionally an
 * object (a search base) must exist there. "", "root" and "[root]" stand for the tree root.
 */
public class LDAPValidator implements ConfigValidator {

	/**
	 * One minute, which connect applies as the socket timeout of each server it tries.
	 */
	private static final int TIMEOUT_SECONDS = 60;

	private final String serversKey;
	private final String userKey;
	private final String passwordKey;
	/**
	 * Null unless checkObjectExistence was called; only then does validate look up the object.
	 */
	private String dnKey;

	public LDAPValidator(String serversKey, String userKey, String passwordKey) {
		this.serversKey = serversKey;
		this.userKey = userKey;
		this.passwordKey = passwordKey;
	}

	/**
	 * Returns this, so the call can follow the constructor directly.
	 */
	public LDAPValidator checkObjectExistence(String dnKey) {
		this.dnKey = dnKey;
		return this;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		LDAPConnection conn = null;
		try {
			List<ServerAddress> servers = values.getObjects(serversKey, ServerAddress.class);
			// Keeps connect's per-server failures apart from msg, so they reach msg only when no
			// server binds; a dead first server followed by a working second leaves no error.
			Messages connMessages = new Messages();
			conn = connect(servers, values.get(userKey), values.get(passwordKey), TIMEOUT_SECONDS, TimeUnit.SECONDS, connMessages);
			if (conn == null) {
				msg.add(connMessages, serversKey);
				return false;
			}
			if (dnKey != null) {
				// Trimmed before the comparisons, so " ROOT " also counts as the tree root and
				// skips the read.
				String dn = values.get(dnKey).trim();
				if (!dn.isEmpty() && !"root".equalsIgnoreCase(dn) && !"[root]".equalsIgnoreCase(dn)) {
					try {
						// Asking for NO_ATTRS makes the read only test whether the entry exists;
						// any LDAPException fails the check, not just a missing entry.
						conn.read(dn, new String[] { LDAPConnection.NO_ATTRS });
					} catch (LDAPException e) {
						msg.addError(dnKey, "Object '" + dn + "' not found: " + e.getResultCode() + " " + e.getMessage()).t("cfg.err.ldap.noobject", dn);
						return false;
					}
				}
			}
			return true;
		} catch (ConfigValueFormatException e) {
			msg.addError(e.getKey(), "Invalid value format!").t("cfg.err.valueformat");
		} catch (ConfigValueMissingException e) {
			msg.addError(e.getKey(), "Missing value!").t("cfg.err.valuemissing");
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (LDAPException e) {
					// nothing to be done
				}
			}
		}
		return false;
	}

	/**
	 * Connects to the first of the servers that accepts the bind; the failures go to msg. Null when
	 * none does.
	 */
	public static LDAPConnection connect(List<ServerAddress> servers, String user, String password, int timeout, TimeUnit unit, Messages msg) {
		// 60 seconds gives 60000 ms; the int cast holds timeouts up to Integer.MAX_VALUE
		// milliseconds, about 24 days.
		int timeoutMS = (int) unit.toMillis(timeout);
		for (ServerAddress server : servers) {
			// An SSL server gets a JSSE socket factory, so TLS is set up as the socket opens.
			LDAPConnection conn = server.isSsl() ? new LDAPConnection(new LDAPJSSESecureSocketFactory()) : new LDAPConnection();
			conn.setSocketTimeOut(timeoutMS);
			try {
				conn.connect(server.getHost(), server.getPort());
				// Binds with LDAP v3 and sends the password as its UTF-8 bytes; the first bind
				// that succeeds ends the loop, and the caller then owns the connection and must
				// disconnect it.
				conn.bind(LDAPConnection.LDAP_V3, user, password.getBytes(StandardCharsets.UTF_8));
				return conn;
			} catch (LDAPException e) {
				msg.addError("Failed to connect to LDAP server " + server.getHost() + ":" + server.getPort() + " as '" + user + "': "
						+ e.getResultCode() + " " + e.getMessage()).t("cfg.err.ldap.connect", server.getHost(), server.getPort(), e.getMessage());
				// The failed connection is closed before the next server is tried.
				try {
					conn.disconnect();
				} catch (LDAPException ex) {
					// nothing to be done
				}
			}
		}
		// Reached when the list is empty or every server failed; msg then holds one error per
		// server.
		return null;
	}
}
