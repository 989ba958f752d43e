/*
 * Audit record for a login that adds the connector id and authentication type to the shared
 * prefix. In CEF these go to cs1 and cs2; in CSV they follow the action as two more columns. parse
 * also serves logout lines, which share the AUTH facility. It inspects the action token and builds
 * either this record or a LogoutAuditRecord.
 */
package cz.drabevex.logging.audit;

import ch.qos.logback.classic.Level;

import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.logging.CSVTokenizer;

public class AuthAuditRecord extends AuditRecordBase {

    public static final String FACILITY = "AUTH";

    private final String connectorId;
    private final String authType;

    public AuthAuditRecord(String ip, String user, String connectorId, String authType) {
        super(ip, user);
        this.connectorId = connectorId;
        this.authType = authType;
    }

    /**
     * connectorId and authType must be non-null here, because CEF.formatField calls toString on
     * each value.
     */
    @Override
    public String toCEF(Level level) {
        StringBuilder sb = beginCEF(level);
        CEF.formatField("cs1", connectorId, sb);
        sb.append(' ');
        CEF.formatField("cs2", authType, sb);
        return sb.toString();
    }

    @Override
    public String toCSV(Level level) {
        StringBuilder sb = beginCSV(level);
        sb.append(Multivalue.escapeValue(connectorId));
        sb.append(',');
        sb.append(Multivalue.escapeValue(authType));
        return sb.toString();
    }

    @Override
    public String toHuman(Level level) {
        return Localized.msg("audit.rec.auth.login", connectorId, authType);
    }

    @Override
    public String getFacility() {
        return FACILITY;
    }

    @Override
    public String getAction() {
        return "LOGIN";
    }

    @Override
    public String getName() {
        return "authenticated";
    }

    public static AuditRecord parse(CSVTokenizer tokenizer) {
        String ipAddress = tokenizer.next();
        String user = tokenizer.next();
        String recAction = tokenizer.next();
        // jiná akce než přihlášení znamená odhlášení
        if (!FACILITY.equals(recAction) && !"LOGIN".equals(recAction)) {
            return new LogoutAuditRecord(ipAddress, user);
        }
        String connectorId = tokenizer.next();
        String authType = tokenizer.next();
        return new AuthAuditRecord(ipAddress, user, connectorId, authType);
    }
}
