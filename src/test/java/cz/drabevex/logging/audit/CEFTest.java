/*
 * Checks CEF.formatHeader and formatField. The header holds fixed vendor and product fields, the
 * application version, the event name, the escaped name and a severity, all separated by pipes.
 * Field values escape their own special characters.
 */
package cz.drabevex.logging.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;
import cz.drabevex.sso.server.ver.AppInfo;
import org.junit.jupiter.api.Test;

/** The CEF form in which audit records are written to the audit log and syslog. */
class CEFTest {

    @Test
    void headerAndExtensionAreEscaped() {
        StringBuilder sb = new StringBuilder();
        CEF.formatHeader(Level.WARN, "TOKEN.ADDED", "a|b\\c", sb);
        CEF.formatField("cs1", "x=y\\z\r\nw", sb);
        // In the header, a pipe or backslash is preceded by a backslash. In a field, equals and
        // backslash are escaped, and CR and LF become backslash-r and backslash-n. WARN maps to
        // severity 7.
        assertEquals("CEF:0|TDP|kshield|" + AppInfo.getVersion() + "|TOKEN.ADDED|a\\|b\\\\c|7|cs1=x\\=y\\\\z\\r\\nw", sb.toString());
    }

    @Test
    void levelsMapToSeverities() {
        // Each level maps to one severity, read from the last three characters of the header.
        for (Object[] c : new Object[][] { { Level.ERROR, "9" }, { Level.INFO, "5" }, { Level.DEBUG, "3" }, { Level.TRACE, "1" }, { Level.OFF, "0" } }) {
            StringBuilder sb = new StringBuilder();
            CEF.formatHeader((Level) c[0], "E", "n", sb);
            assertEquals("|" + c[1] + "|", sb.substring(sb.length() - 3));
        }
    }
}
