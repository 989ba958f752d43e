/*
 * Lower-case hex encoding of bytes, with or without a separator, and strict decoding that rejects
 * odd lengths and non-hex characters. Each encoder works through the single-byte encode, which
 * appends two digits to the caller's builder.
 */
package cz.drabevex.libs.util;

/**
 * Lower-case hexadecimal encoding of bytes.
 */
public class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    public static void encode(StringBuilder sb, byte b) {
        // The mask undoes sign extension: (byte) 0xAF is -81, shifting it gives -6, and -6 & 0x0f
        // is 10, so the pair comes out as "af".
        sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
    }

    public static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            encode(sb, b);
        }
        return sb.toString();
    }

    /**
     * Encodes with the separator between the bytes, e.g. "0a:ff".
     */
    public static String encode(byte[] data, char separator) {
        // Three characters per byte are enough for n bytes plus n-1 separators.
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            encode(sb, data[i]);
        }
        return sb.toString();
    }

    /**
     * @throws IllegalArgumentException on an odd length or a character that is not a hex digit
     */
    public static byte[] decode(String hex) {
        // The length is checked first, so no array is sized for half a pair.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length of hex string");
        }
        byte[] ret = new byte[hex.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            // For example, "0a" gives 0 << 4 | 10 = 10, and "ff" gives 255, which the cast turns
            // into -1.
            ret[i] = (byte) ((digit(hex.charAt(2 * i)) << 4) | digit(hex.charAt(2 * i + 1)));
        }
        return ret;
    }

    private static int digit(char c) {
        // Character.digit also accepts upper-case A-F, so "FF" decodes the same as "ff".
        int d = Character.digit(c, 16);
        if (d < 0) {
            throw new IllegalArgumentException("invalid hex digit '" + c + "'");
        }
        return d;
    }
}
