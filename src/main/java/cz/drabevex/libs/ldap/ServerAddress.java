/*
 * Mutable bean for one LDAP server, filled through its setters. Unless they are called, it uses
 * port 636 with SSL on and leaves the host null.
 */
package cz.drabevex.libs.ldap;

/**
 * One LDAP server of a connector ("ldapServers" in the configuration).
 */
public class ServerAddress {

	private String host;
	private int port = 636;
	private boolean ssl = true;

	public ServerAddress() {
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	@Override
	public String toString() {
		// Gives "null:636" when no host was set.
		return host + ":" + port;
	}
}
