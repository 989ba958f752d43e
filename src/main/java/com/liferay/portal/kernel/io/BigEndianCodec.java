/*
 * Writes a long into eight consecutive bytes, most significant first: 0x0102030405060708L at
 * dstPos 0 fills dst[0] to dst[7] with 1 through 8.
 */
package com.liferay.portal.kernel.io;

public class BigEndianCodec {

	public static void putLong(byte[] dst, int dstPos, long value) {
		dst[dstPos] = (byte) (value >>> 56);
		dst[dstPos + 1] = (byte) (value >>> 48);
		dst[dstPos + 2] = (byte) (value >>> 40);
		dst[dstPos + 3] = (byte) (value >>> 32);
		dst[dstPos + 4] = (byte) (value >>> 24);
		dst[dstPos + 5] = (byte) (value >>> 16);
		dst[dstPos + 6] = (byte) (value >>> 8);
		dst[dstPos + 7] = (byte) value;
	}
}
