package cz.drabevex.libs.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the "messages" resource bundle in the default locale. A key may carry the "m:" prefix
 * that marks message keys in the code; a key without a text is returned as it is.
 */
public class Localized {

    private static final String BUNDLE = "messages";
    private static final String KEY_PREFIX = "m:";

    private Localized() {
    }

    public static String msg(String key, Object... args) {
        Locale locale = Locale.getDefault();
        String text;
        try {
            String k = key.startsWith(KEY_PREFIX) ? key.substring(KEY_PREFIX.length()) : key;
            text = ResourceBundle.getBundle(BUNDLE, locale).getString(k);
        } catch (MissingResourceException e) {
            return key;
        }
        return args.length == 0 ? text : new MessageFormat(text, locale).format(args);
    }
}
