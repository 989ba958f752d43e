package cz.drabevex.sso.services;

/**
 * Plain holder; every field is set by the constructor and stays mutable.
 */
public class ConnInfo {
	private String ipAddress;
	private String userFDN;
	private boolean connected;
	private boolean manual;
	/**
	 * Stored exactly as given; this class enforces no unit or range.
	 */
	private long lastCommBefore;

	public ConnInfo(String ipAddress, String userFDN, boolean connected, boolean manual, long lastCommBefore) {
		this.ipAddress = ipAddress;
		this.userFDN = userFDN;
		this.connected = connected;
		this.manual = manual;
		this.lastCommBefore = lastCommBefore;
	}

	/**
	 * @return the ipAddress
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * @param ipAddress the ipAddress to set
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * @return the userFDN
	 */
	public String getUserFDN() {
		return userFDN;
	}

	/**
	 * @param userFDN the userFDN to set
	 */
	public void setUserFDN(String userFDN) {
		this.userFDN = userFDN;
	}

	/**
	 * @return the connected
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * @param connected the connected to set
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public long getLastCommBefore() {
		return lastCommBefore;
	}

	public void setLastCommBefore(long lastCommBefore) {
		this.lastCommBefore = lastCommBefore;
	}

}
