package cz.drabevex.sso.pool;

/**
 * A connection taken from a pool; closing it hands the connection back to the pool.
 */
public record PooledConnection<ConnectionType>(ConnectionPool<ConnectionType> pool, ConnectionType connection) implements AutoCloseable {

	@Override
	public void close() {
		pool.release(connection);
	}
}
