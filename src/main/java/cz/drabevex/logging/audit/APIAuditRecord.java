/*
 * Audit record for the API facility that carries only the shared IP and user prefix with the fixed
 * action userByIp, so its CSV and CEF forms are just the base prefix.
 */
package cz.drabevex.logging.audit;

import ch.qos.logback.classic.Level;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.logging.CSVTokenizer;

public class APIAuditRecord extends AuditRecordBase {

    public static final String FACILITY = "API";

    public APIAuditRecord(String ipAddress, String fdn) {
        super(ipAddress, fdn);
    }

    @Override
    public String toCEF(Level level) {
        return beginCEF(level).toString();
    }

    @Override
    public String toCSV(Level level) {
        return beginCSV(level).toString();
    }

    @Override
    public String toHuman(Level level) {
        return Localized.msg("audit.rec.api");
    }

    @Override
    public String getFacility() {
        return FACILITY;
    }

    @Override
    public String getAction() {
        return "userByIp";
    }

    @Override
    public String getName() {
        return "API";
    }

    /**
     * Reads only the tokens after the facility, IP then user; the action column that toCSV writes
     * after them is left unread.
     */
    public static AuditRecord parse(CSVTokenizer tokenizer) {
        String ipAddress = tokenizer.next();
        String user = tokenizer.next();
        return new APIAuditRecord(ipAddress, user);
    }
}
