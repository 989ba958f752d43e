/*
 * Audit record for a JWT authentication that adds spId to the shared prefix. Its action is always
 * AUTH and its name is the facility, so the CEF event class reads JWT.AUTH. spId goes to cs1 in
 * CEF and to the last CSV column.
 */
package cz.drabevex.logging.audit;

import ch.qos.logback.classic.Level;

import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.logging.CSVTokenizer;

public class JwtAuthAuditRecord extends AuditRecordBase {

    public static final String FACILITY = "JWT";
    private final String spId;

    public JwtAuthAuditRecord(String ip, String user, String spId) {
        super(ip, user);
        this.spId = spId;
    }

    @Override
    public String toCEF(Level level) {
        StringBuilder sb = beginCEF(level);
        CEF.formatField("cs1", spId, sb);
        return sb.toString();
    }

    @Override
    public String toCSV(Level level) {
        StringBuilder sb = beginCSV(level);
        sb.append(Multivalue.escapeValue(spId));
        return sb.toString();
    }

    @Override
    public String toHuman(Level level) {
        return Localized.msg("audit.rec.jwt", spId);
    }

    @Override
    public String getFacility() {
        return FACILITY;
    }

    @Override
    public String getAction() {
        return "AUTH";
    }

    @Override
    public String getName() {
        return FACILITY;
    }

    public static AuditRecord parse(CSVTokenizer tokenizer) {
        String ipAddress = tokenizer.next();
        String user = tokenizer.next();
        // The action column always holds AUTH and is rebuilt by getAction, so it is skipped.
        // JWT,ip,u1,AUTH,sp1 yields spId sp1.
        tokenizer.next(); // akce se přeskakuje
        String spId = tokenizer.next();
        return new JwtAuthAuditRecord(ipAddress, user, spId);
    }
}
