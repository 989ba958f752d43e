package cz.drabevex.utils;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class IPUtils {

	/**
	 * Ensure IP address is normalized - IPv6 addresses are returned in their canonical (RFC 5952) string form.
	 * Unresolvable input is returned unchanged.
	 */
	public static String normalizeIPAddress(String addr) {
		try {
			// IPv4 literals come back in dotted form; a hostname is resolved and replaced by its
			// address string.
			return InetAddresses.toAddrString(InetAddress.getByName(addr));
		} catch (UnknownHostException e) {
			return addr;
		}
	}

	private IPUtils() {}


}
