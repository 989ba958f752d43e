/*
 * Keeps idle connections in a bounded queue for reuse and hands each one out wrapped in a
 * PooledConnection. Connections come back through release.
 */
package cz.drabevex.sso.pool;

import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionPool<ConnectionType> {
	
	protected final static Logger log = LoggerFactory.getLogger(ConnectionPool.class);
	
	/**
	 * Holds only idle connections. Its capacity limits how many are kept, not how many the
	 * provider may create.
	 */
	private ArrayBlockingQueue<ConnectionType> connectionPool;
	private ConnectionProvider<ConnectionType> provider;
	
	public ConnectionPool(ConnectionProvider<ConnectionType> provider, int maxPoolSize) {
		this.provider = provider;
		connectionPool = new ArrayBlockingQueue<ConnectionType>(maxPoolSize);
	}
	
	/**
	 * Takes at most one idle connection. A live one is reauthenticated and reused, while a dead
	 * one is closed. When the queue is empty or the connection was dead, a fresh connection comes
	 * from the provider.
	 */
	public PooledConnection<ConnectionType> get() throws ConnectionException {
		ConnectionType conn = connectionPool.poll();
		if (conn != null) {
			if (provider.isAlive(conn)) {
				try {
					return new PooledConnection<ConnectionType>(this, provider.reauthenticate(conn));
				} catch (ConnectionException e) {
					// A connection that fails reauthentication is closed, not returned to the
					// pool, before the error propagates.
					provider.close(conn);
					throw e;
				}
			} else {
				log.debug("{}: closing dead connection", conn);
				provider.close(conn);
				conn = null;
			}
		}
		return new PooledConnection<ConnectionType>(this, provider.provide());
	}
	
	public void release(ConnectionType conn) {
		// When the queue is already full, the surplus connection is closed instead of kept.
		if (!connectionPool.offer(conn)) {
			provider.close(conn);
		}
	}
}
