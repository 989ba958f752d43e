/*
 * Orders UserInfo entries by IP address. Each address string is resolved with InetAddress and the
 * raw address bytes are compared as unsigned numbers, so the order is numeric rather than textual.
 */
package cz.drabevex.sso.server;

import cz.drabevex.sso.services.UserInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Comparator;

public class UserInfoIPComparator implements Comparator<UserInfo> {
    @Override
    public int compare(final UserInfo o1, final UserInfo o2) {
        int ret = 0;
        try {
            // getByName may do a name lookup when given a host name rather than a literal address.
            final InetAddress a1 = InetAddress.getByName(o1.getIpAddress());
            final InetAddress a2 = InetAddress.getByName(o2.getIpAddress());
            final byte[] ba1 = a1.getAddress();
            final byte[] ba2 = a2.getAddress();
            // 4-byte IPv4 addresses sort before 16-byte IPv6 addresses.
            if (ba1.length < ba2.length) {
                return -1;
            }
            if (ba1.length > ba2.length) {
                return 1;
            }
            for (int i = 0; i < ba1.length; i++) {
                final int b1 = unsignedByteToInt(ba1[i]);
                final int b2 = unsignedByteToInt(ba2[i]);
                if (b1 == b2) {
                    continue;
                }
                if (b1 < b2) {
                    ret = -1;
                    break;
                }
                ret = 1;
                break;
            }
        } catch (final UnknownHostException e) {
            // unresolvable addresses compare as equal
        }
        return ret;
    }

    private int unsignedByteToInt(final byte b) {
        return b & 0xFF;
    }
}
