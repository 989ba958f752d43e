/*
 * Checked exception signalling that a connection could not be provided or reauthenticated.
 */
package cz.drabevex.sso.pool;

public class ConnectionException extends Exception {

	private static final long serialVersionUID = 6313264778818893748L;

}
