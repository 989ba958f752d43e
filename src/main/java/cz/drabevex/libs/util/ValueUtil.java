/*
 * Null-tolerant string checks: null and whitespace-only strings count as blank, and null trims to
 * "".
 */
package cz.drabevex.libs.util;

public class ValueUtil {

    private ValueUtil() {
    }

    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }
}
