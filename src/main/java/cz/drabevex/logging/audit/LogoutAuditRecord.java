/*
 * Audit record for a logout with no fields beyond IP and user. It reports the AUTH facility with
 * action LOGOUT, so its CSV is only the prefix. AuthAuditRecord.parse rebuilds it from any AUTH
 * line whose action is neither LOGIN nor AUTH.
 */
package cz.drabevex.logging.audit;

import ch.qos.logback.classic.Level;

import cz.drabevex.libs.util.Localized;

public class LogoutAuditRecord extends AuditRecordBase {

    public LogoutAuditRecord(String ip, String user) {
        super(ip, user);
    }

    @Override
    public String toCEF(Level level) {
        StringBuilder sb = beginCEF(level);
        return sb.toString();
    }

    @Override
    public String toCSV(Level level) {
        StringBuilder sb = beginCSV(level);
        return sb.toString();
    }

    @Override
    public String toHuman(Level level) {
        return Localized.msg("audit.rec.auth.logout", ip, user);
    }

    @Override
    public String getFacility() {
        return AuthAuditRecord.FACILITY;
    }

    @Override
    public String getAction() {
        return "LOGOUT";
    }

    @Override
    public String getName() {
        return "logged out";
    }
}
