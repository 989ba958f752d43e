/*
 * Operations a pool needs to open, check, refresh and close connections of one type.
 */
package cz.drabevex.sso.pool;

public interface ConnectionProvider<ConnectionType> {
	public ConnectionType provide() throws ConnectionException;
	public boolean isAlive(ConnectionType connection);
	public ConnectionType reauthenticate(ConnectionType connection) throws ConnectionException;
	public void close(ConnectionType connection);
}
