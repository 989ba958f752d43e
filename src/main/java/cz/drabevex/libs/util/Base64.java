package cz.drabevex.libs.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding. By default the output is broken into lines of 76 characters (separated by
 * "\n"); the option 8 (don't break lines) gives a single line.
 */
public class Base64 {

    private static final int DONT_BREAK_LINES = 8;

    private static final java.util.Base64.Encoder LINES = java.util.Base64.getMimeEncoder(76,
            "\n".getBytes(StandardCharsets.US_ASCII));

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return encodeBytes(source, 0, source.length, 0);
    }

    public static String encodeBytes(byte[] source, int options) {
        return encodeBytes(source, 0, source.length, options);
    }

    public static String encodeBytes(byte[] source, int off, int len, int options) {
        java.util.Base64.Encoder encoder = (options & DONT_BREAK_LINES) != 0 ? java.util.Base64.getEncoder() : LINES;
        return encoder.encodeToString(off == 0 && len == source.length ? source : java.util.Arrays.copyOfRange(source, off, off + len));
    }

    /**
     * Decodes, ignoring line breaks and other characters outside the Base64 alphabet.
     */
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
