/*
 * Keeps up to maxPoolSize released LDAP connections in a bounded queue and hands them out before
 * opening new ones through the parent connector. A pooled connection is reused only if its
 * connection time is within five minutes, it is still alive, and it re-binds as the configured
 * user; otherwise it is disconnected and super.getConnection() supplies a new one. Released
 * connections go back into the queue or are disconnected when it is full, and stop disconnects
 * whatever is idle.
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

public class PooledLDAPConnectionProvider extends SimpleLDAPConnector {
   
   private static final int FIVE_MINUTES_IN_MS = 5 * 60 * 1000;
   
   private static final Logger log = LoggerFactory.getLogger(PooledLDAPConnectionProvider.class);
   
   private final BlockingQueue<LDAPConnectionExt> connectionPool;
   
   
   
   
   public PooledLDAPConnectionProvider(ConfigSection cs, LDAPServerType type, List<ServerAddress> servers,
         String user, String password, String searchBase, boolean searchSubtree, int maxPoolSize) {
      super(cs, type, servers, user, password, searchBase, searchSubtree);
      // ArrayBlockingQueue needs a positive capacity, so a maxPoolSize of zero or less makes the
      // constructor throw IllegalArgumentException.
      this.connectionPool = new ArrayBlockingQueue<>(maxPoolSize);
   }
   
   @Override
   public LDAPConnection getConnection() throws LDAPException {
      LDAPConnectionExt conn = poll();
      if (conn != null) {
         if (conn.isConnectionAlive()) {
            if (log.isDebugEnabled())
               log.debug(conn + ": reauthenticating " + user);
            try {
               // Re-binding puts each reused connection back under the configured credentials
               // before it is handed out.
               LDAP.bind(conn, user, password);
            } catch (LDAPException e) {
               // any bind error, a connect error too, discards the pooled connection
               if (e.getResultCode() != 91) {
                  log.error(conn + " error reauthenticating", e);
                  if (conn.isConnected())
                     LDAPUtils.disconnect(conn);
               } else
                  LDAPUtils.disconnect(conn);
               // Clearing conn falls through to a new connection, so a bind failure on a pooled
               // connection is never thrown to the caller.
               conn = null;
            }
         } else {
            if (log.isDebugEnabled())
               log.debug(conn + ": closing dead connection");
            LDAPUtils.disconnect(conn);
            conn = null;
         }
      }
      if (conn == null)
         return super.getConnection();
      else
         return conn;
   }
   
   private LDAPConnectionExt poll() {
      LDAPConnectionExt conn = null;
      // Stale connections are disconnected one by one until a fresh one is found or the queue is
      // empty, in which case null is returned.
      while ((conn = connectionPool.poll()) != null) {
         // If the connection is more than 5 mins old discard it.
         if (conn.getConnectionTimeMS() > FIVE_MINUTES_IN_MS) {
            if (log.isDebugEnabled())
               log.debug(conn + ": closing stale connection");
            LDAPUtils.disconnect(conn);
         } else
            break;
      }
      return conn;
   }
   
   @Override
   public void releaseConnection(LDAPConnection conn) {
      if (log.isDebugEnabled())
         log.debug(conn + ": releasing LDAP connection");
      if (conn.isConnected()) {
         // offer does not block and returns false when the queue is full; a connection that is no
         // longer connected is dropped without a disconnect call.
         if (!(conn instanceof LDAPConnectionExt)
               || !connectionPool.offer((LDAPConnectionExt) conn)) {
            if (log.isDebugEnabled())
               log.debug(conn + ": closing LDAP connection");
            LDAPUtils.disconnect(conn);
         }
      }
   }
   
   @Override
   public void stop() {
      LDAPConnectionExt conn;
      // Only idle connections are drained; one still handed out can be pooled again later by
      // releaseConnection.
      while ((conn = connectionPool.poll()) != null)
         LDAPUtils.disconnect(conn);
   }
}
