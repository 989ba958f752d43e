/*
 * Keeps up to maxPoolSize idle LDAP connections in a bounded queue. getConnection takes one from
 * the queue, discards those older than five minutes, dead or failing to re-bind, and otherwise
 * opens a new one through the superclass. releaseConnection puts connected LDAPConnectionExt
 * instances back, or closes them if the queue is full or the type differs. stop closes whatever is
 * idle in the queue.
 */
package cz.drabevex.sso.services.impl.ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionExt;
import cz.drabevex.libs.ldap.LDAPUtils;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.sso.services.LDAPServerType;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PooledLDAPConnector extends SimpleLDAPConnector
{
	/**
	 * 5 × 60 × 1000 ms; poll closes any pooled connection whose getConnectionTimeMS exceeds this.
	 */
	private static final int FIVE_MINUTES_IN_MS = 300000;

	private final static Logger log = LoggerFactory.getLogger(PooledLDAPConnector.class);

	private final BlockingQueue<LDAPConnectionExt> connectionPool;

	public PooledLDAPConnector(ConfigSection cs, LDAPServerType type, List<ServerAddress> servers, String user, String password, String searchBase, boolean searchSubtree, int maxPoolSize) {
		super(cs, type, servers, user, password, searchBase, searchSubtree);

		// ArrayBlockingQueue rejects a capacity below 1, so a maxPoolSize of zero or less throws
		// IllegalArgumentException here.
		this.connectionPool = new ArrayBlockingQueue<LDAPConnectionExt>(maxPoolSize);
	}

	@Override
	public LDAPConnection getConnection() throws LDAPException
	{
		LDAPConnectionExt conn = poll();
		if (conn != null) {
			if (conn.isConnectionAlive()) {
				if (log.isDebugEnabled())
					log.debug(conn + ": reauthenticating " + user);
				try {
					// Re-binding as the configured user means a reused connection carries that
					// identity before it is handed out again.
					LDAP.bind(conn, user, password);
				} catch (LDAPException e) {
					// result code 91: connect error
					if (e.getResultCode() != 91) {
						log.error(conn + " error reauthenticating", e);
						// For errors other than 91 the connection is closed only if still
						// connected; for 91 it is closed unconditionally.
						if (conn.isConnected()) {
							LDAPUtils.disconnect(conn);
						}
					} else {
						LDAPUtils.disconnect(conn);
					}
					// Any bind error, a connect error too, discards the connection and opens a new one.
					conn = null;
				}
			} else {
				if (log.isDebugEnabled())
					log.debug(conn + ": closing dead connection");
				LDAPUtils.disconnect(conn);
				conn = null;
			}
		}
		if( conn == null ) {
			// Reached when the pool was empty, every entry was stale, or the candidate was dead or
			// failed to re-bind.
			return super.getConnection();
		}
		return conn;
	}

	/**
	 * Get a connection from the connection pool, closing stale ones
	 */
	private LDAPConnectionExt poll()
	{
		LDAPConnectionExt conn = null;
		// The non-blocking poll takes entries from the head and closes stale ones until it finds
		// one under five minutes old or the queue empties, so it never waits.
		while ((conn = this.connectionPool.poll()) != null &&
			conn.getConnectionTimeMS() > FIVE_MINUTES_IN_MS) {
			if (log.isDebugEnabled())
				log.debug(conn + ": closing stale connection");
			LDAPUtils.disconnect(conn);
		}
		return conn;
	}

	/**
	 * Return connection to the connection pool
	 */
	@Override
	public void releaseConnection(LDAPConnection conn)
	{
		if (log.isDebugEnabled())
			log.debug(conn + ": releasing LDAP connection");
		// A disconnected connection is simply dropped: it is neither pooled nor disconnected
		// again.
		if (!conn.isConnected()) {
			return;
		}
		// offer returns false when the queue is full, and that surplus connection is closed
		// instead of pooled.
		if (!(conn instanceof LDAPConnectionExt) ||
			!this.connectionPool.offer((LDAPConnectionExt)conn)) {
			if (log.isDebugEnabled())
				log.debug(conn + ": closing LDAP connection");
			LDAPUtils.disconnect(conn);
		}
	}

	/**
	 * Closes all pooled connections.
	 */
	@Override
	public void stop() {
		LDAPConnectionExt conn = null;
		// Only released, idle connections are in the queue, so connections still held by callers
		// are not closed here.
		while ((conn = this.connectionPool.poll()) != null) {
			LDAPUtils.disconnect(conn);
		}
	}
}
