/*
 * Audit record for certificate operations that adds an Action value, an alias and a name to the
 * shared prefix. The action name is both the record's verb and part of the localized message key;
 * DELETED, for instance, gives audit.rec.cert.DELETED. CSV carries alias then name. CEF carries
 * only the alias, in cs1, while the name reaches the CEF header's Name field through getName.
 */
package cz.drabevex.logging.audit;

import ch.qos.logback.classic.Level;

import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.logging.CSVTokenizer;

/**
 * AuditRecord pro audit certifikátů. Extends {@link AuditRecordBase} , aby měl
 * jednotnou strukturu IP-ADRESA, UŽIVATEL, AKCE....
 *
 */
public class CertAuditRecord extends AuditRecordBase {

    public enum Action {
        EXPORTED_PRIVATE, DELETED, ISSUED, RENEWED, IMPORTED_CERT, IMPORTED_PRIVATE, CHPASS, RENAMED, SIGNED
    }

    public static final String FACILITY = "CERT";

    private final Action action;
    private final String name;
    private final String alias;

    public CertAuditRecord(String ip, String user, Action action, String alias, String name) {
        super(ip, user);
        this.action = action;
        this.alias = alias;
        this.name = name;
    }

    @Override
    public String toCEF(Level level) {
        StringBuilder sb = beginCEF(level);
        CEF.formatField("cs1", alias, sb);
        return sb.toString();
    }

    @Override
    public String toCSV(Level level) {
        StringBuilder sb = beginCSV(level);
        sb.append(Multivalue.escapeValue(alias));
        sb.append(',');
        sb.append(Multivalue.escapeValue(name));
        return sb.toString();
    }

    @Override
    public String toHuman(Level level) {
        return Localized.msg("audit.rec.cert." + action.name(), alias);
    }

    @Override
    public String getFacility() {
        return FACILITY;
    }

    @Override
    public String getAction() {
        return action.name();
    }

    @Override
    public String getName() {
        return name;
    }

    public static AuditRecord parse(CSVTokenizer tokenizer) {
        String ipAddress = tokenizer.next();
        String user = tokenizer.next();
        // valueOf throws IllegalArgumentException for an unknown action, which the registry
        // reports as a parse failure. The token order matches toCSV: action, alias, name.
        Action action = Action.valueOf(tokenizer.next());
        String alias = tokenizer.next();
        String name = tokenizer.next();
        return new CertAuditRecord(ipAddress, user, action, alias, name);
    }

}
