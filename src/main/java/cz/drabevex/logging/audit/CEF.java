package cz.drabevex.logging.audit;

import ch.qos.logback.classic.Level;

import cz.drabevex.sso.server.ver.AppInfo;

/**
 * Utility pro formátování Common Event Format.
 * <p>
 * Formát jedné zprávy:
 *
 * <pre>
 *     Header|Extension
 * </pre>
 * <p>
 * Header se sestává z následujícíh proměnných:
 *
 * <pre>
 * CEF Version|Device Vendor|Device Product|Device Version|Device Event Class ID|Name|Severity
 * </pre>
 * <p>
 * Extension se sestává z dvojic <code>key=value</code>, které jsou mezerou oddeleny.
 *
 */
public final class CEF {

    /**
     * Written as the prefix CEF:0|.
     */
    private static final String CEF_VERSION = "0";

    private CEF() {
    }

    /**
     * Formátuje hlavičku CEF-záznamu do daného bufferu.
     *
     * @param level úroveň zprávy, použije se pro stanovení hodnoty pole 'Severity'
     * @param eventClassId Kód události jako řetezec znaků, např. {@code TOKEN.ADDED}.
     * @param name čitelný popis události
     * @param sb
     */
    public static void formatHeader(Level level, String eventClassId, String name, StringBuilder sb) {
        // Each header field is followed by '|', so the header ends with '|' and extension pairs
        // follow directly. Example: CEF:0|TDP|kshield|<version>|TOKEN.ADDED|added.permanent|5|
        String severity = levelToSeverity(level);
        sb.append("CEF:");
        sb.append(CEF_VERSION);
        sb.append("|");

        escapeField("TDP", sb);
        sb.append("|");

        escapeField("kshield", sb);
        sb.append("|");

        escapeField(AppInfo.getVersion(), sb);
        sb.append("|");

        escapeField(eventClassId, sb);
        sb.append("|");

        escapeField(name, sb);
        sb.append("|");

        sb.append(severity);
        sb.append("|");
    }

    /**
     * Header escaping puts a backslash before '|' and before backslash. The result goes into sb,
     * not into the return value.
     */
    private static String escapeField(String value, StringBuilder sb) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '|':
            case '\\':
                sb.append('\\');
                sb.append(c);
                break;
            default:
                sb.append(c);
                break;
            }
        }
        return null;
    }

    /**
     * Extension escaping puts a backslash before '=' and before backslash. CR and LF become the
     * two-character sequences \r and \n, so a value cannot break the line. Spaces are left
     * unchanged.
     */
    private static String escapeExtension(String value, StringBuilder sb) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '=':
            case '\\':
                sb.append('\\');
                sb.append(c);
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            default:
                sb.append(c);
                break;
            }
        }
        return null;
    }

    /**
     * Převede úroveň logování na CEF severity.
     *
     * @param level
     * @return
     */
    private static String levelToSeverity(Level level) {
        String ret;
        // Maps logback levels onto CEF severity: ERROR 9, WARN 7, INFO 5, DEBUG 3, TRACE 1. Any
        // other level, such as ALL or OFF, gives 0. A null level throws.
        switch (level.levelInt) {
        case Level.ERROR_INT:
            ret = "9";
            break;
        case Level.WARN_INT:
            ret = "7";
            break;
        case Level.INFO_INT:
            ret = "5";
            break;
        case Level.DEBUG_INT:
            ret = "3";
            break;
        case Level.TRACE_INT:
            ret = "1";
            break;
        default:
            ret = "0";
            break;
        }
        return ret;
    }

    /**
     * Přidá nový argument na řadu.
     *
     * @param key
     * @param value
     * @param sb
     */
    public static void formatField(String key, Object value, StringBuilder sb) {
        // Appends key=value with no separator, so callers add the space between pairs. The value
        // goes through toString, so a null value throws.
        sb.append(key);
        sb.append("=");
        escapeExtension(value.toString(), sb);
    }
}
