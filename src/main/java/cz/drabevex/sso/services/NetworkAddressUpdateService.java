package cz.drabevex.sso.services;

/**
 * this interface is to be implemented by services updating DNS or IP address records
 */
public interface NetworkAddressUpdateService extends SSOMonitor {
	/**
	 * notifies NetworkAddressUpdateService to update address by specified value or by its own approach.
	 * @param ip - address to update with
	 */
	void update(String ip);
}
