package cz.drabevex.sso.services;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Comparator;

public class UserInfoIPComparator implements Comparator<UserInfo> {
	@Override
	public int compare(UserInfo o1, UserInfo o2) {
		// Stays 0 when either address cannot be resolved, so such entries compare equal.
		int ret = 0;
		try {
			InetAddress a1 = InetAddress.getByName(o1.getIpAddress());
			InetAddress a2 = InetAddress.getByName(o2.getIpAddress());
			byte[] ba1 = a1.getAddress();
			byte[] ba2 = a2.getAddress();

			// general ordering: ipv4 before ipv6
			if (ba1.length < ba2.length)
				return -1;
			if (ba1.length > ba2.length)
				return 1;

			// we have 2 ips of the same type, so we have to compare each byte
			for (int i = 0; i < ba1.length; i++) {
				int b1 = unsignedByteToInt(ba1[i]);
				int b2 = unsignedByteToInt(ba2[i]);
				if (b1 == b2)
					continue;
				if (b1 < b2)
					return -1;
				else
					return 1;
			}

		} catch (UnknownHostException e) {
			// NOP - can't parse ipaddress
		}
		return ret;
	}

	private int unsignedByteToInt(byte b) {
		return (int) b & 0xFF;
	}

}
