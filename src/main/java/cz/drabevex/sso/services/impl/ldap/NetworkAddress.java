/*
 * Converts between dotted IPv4 strings and a six-byte form made of the characters '1' and '#'
 * followed by the four octets.
 */
package cz.drabevex.sso.services.impl.ldap;

public final class NetworkAddress {

	public static String toString(byte bytes[]) {
		StringBuilder sb = new StringBuilder();
		// UserAddress
		if (bytes.length == 6 &&
			bytes[0] == '1' &&
			bytes[1] == '#') {
			// Java bytes are signed, so (256 + b) % 256 maps them back to 0..255; octet 200 is
			// stored as -56 and reads back as 200.
			sb.append(Integer.toString((256 + (int) bytes[2]) % 256));
			sb.append("." + (256 + (int) bytes[3]) % 256);
			sb.append("." + (256 + (int) bytes[4]) % 256);
			sb.append("." + (256 + (int) bytes[5]) % 256);
			return sb.toString();
		}
		return null;
	}

	public static byte[] toBytes(String ipAddress) {
		String [] parts = ipAddress.split("[.]");
		if (parts.length == 4) {
			byte[] addr = new byte[6];
			addr[0] = '1';
			addr[1] = '#';
			// Casting to byte keeps the low eight bits, the form that toString reverses.
			addr[2] = (byte) Integer.parseInt(parts[0]);
			addr[3] = (byte) Integer.parseInt(parts[1]);
			addr[4] = (byte) Integer.parseInt(parts[2]);
			addr[5] = (byte) Integer.parseInt(parts[3]);

			return addr;
		}
		return null;
	}
	
	private NetworkAddress() {
	    // NOP
	}
}
