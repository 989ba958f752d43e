/*
 * Checks Localized.msg under a made-up default locale. The m: prefix is optional, and arguments
 * fill the placeholders. A key missing there comes from the parent bundle, and a key found nowhere
 * is returned as given.
 */
package cz.drabevex.libs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LocalizedTest {

    private Locale saved;

    @BeforeEach
    void setLocale() {
        saved = Locale.getDefault();
        // The default locale is JVM-wide, so it is saved here and restored after each test to
        // leave other tests unaffected.
        Locale.setDefault(new Locale("qq", "QQ"));
    }

    @AfterEach
    void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    void findsTextOfTheLocaleWithOrWithoutPrefix() {
        assertEquals("Ahoj Karel", Localized.msg("m:test.greeting", "Karel"));
        assertEquals("Ahoj Karel", Localized.msg("test.greeting", "Karel"));
    }

    @Test
    void fallsBackToParentBundleThenToTheKey() {
        assertEquals("From the parent", Localized.msg("m:test.only.parent"));
        // The unknown key comes back with its prefix, and the argument 1 is ignored.
        assertEquals("m:test.nowhere", Localized.msg("m:test.nowhere", 1));
    }
}
