package cz.drabevex.libs.util;

import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;

import java.util.Map;

/**
 * Typed values of a submitted form map; the exceptions name the key at fault.
 */
public class Get {

    private Get() {
    }

    /**
     * @throws ConfigValueMissingException when the key has no value
     * @throws ConfigValueFormatException when the value is not a string
     */
    public static String string(Map<String, Object> values, String key)
            throws ConfigValueMissingException, ConfigValueFormatException {
        Object v = values.get(key);
        if (v == null) {
            throw new ConfigValueMissingException(key);
        }
        if (!(v instanceof String)) {
            throw new ConfigValueFormatException(key, "Invalid value format!");
        }
        return (String) v;
    }

    /**
     * @throws ConfigValueMissingException also when the string is blank
     */
    public static String nonEmptyString(Map<String, Object> values, String key)
            throws ConfigValueMissingException, ConfigValueFormatException {
        String s = string(values, key);
        if (s.trim().isEmpty()) {
            throw new ConfigValueMissingException(key);
        }
        return s;
    }

    /**
     * A missing value is false; a string counts as true when it is "true" in any case.
     */
    public static boolean bool(Map<String, Object> values, String key) throws ConfigValueFormatException {
        Object v = values.get(key);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String) {
            return Boolean.parseBoolean((String) v);
        }
        throw new ConfigValueFormatException(key, "Invalid value format!");
    }

    public static int integer(Map<String, Object> values, String key)
            throws ConfigValueMissingException, ConfigValueFormatException {
        Object v = values.get(key);
        if (v == null || "".equals(v)) {
            throw new ConfigValueMissingException(key);
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        try {
            return Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new ConfigValueFormatException(key, "Invalid value format!");
        }
    }
}
