/*
 * Holds the set of IP address strings recorded for one user of one connector.
 */
package cz.drabevex.sso.services.impl.ldap;

import java.util.Set;
import java.util.TreeSet;

public class UserAddressInfo
{
	private final String connectorID;
	private final String userID;
	/**
	 * A TreeSet, so addresses stay sorted, duplicates are ignored and null cannot be added.
	 */
	private final Set<String> address = new TreeSet<String>();

	public UserAddressInfo(String connectorID, String userID) {
		this.connectorID = connectorID;
		this.userID = userID;
	}

	public String getUserID() {
		return userID;
	}

	public boolean hasAddress(String ipAddr) {
		return address.contains(ipAddr);
	}

	/**
	 * Returns the live set, so changes made through it change this object.
	 */
	public Set<String> getAddress() {
		return address;
	}

	public void addAddress(String ipAddr) {
		address.add(ipAddr);
	}

	public void removeAddress(String ipAddress) {
		address.remove(ipAddress);
	}

	public String getConnectorID() {
		return connectorID;
	}

}
