/*
 * Audit record for free text, with empty IP and user and MSG as facility, action and name. The
 * text follows the prefix as the msg field or last CSV column and is returned unchanged as the
 * human form.
 */
package cz.drabevex.logging.audit;

import ch.qos.logback.classic.Level;

import cz.drabevex.libs.config.Multivalue;

/**
 * AuditRecord pro audit textuálního záznamu
 *
 */
public class MessageAuditRecord extends AuditRecordBase {

    private final String msg;

    public MessageAuditRecord(String msg) {
        super("", "");
        this.msg = msg;
    }

    @Override
    public String toCEF(Level level) {
        StringBuilder sb = beginCEF(level);
        CEF.formatField("msg", msg, sb);
        return sb.toString();
    }

    @Override
    public String toCSV(Level level) {
        StringBuilder sb = beginCSV(level);
        sb.append(Multivalue.escapeValue(msg));
        return sb.toString();
    }

    @Override
    public String toHuman(Level level) {
        return msg;
    }

    @Override
    public String getFacility() {
        return "MSG";
    }

    @Override
    public String getAction() {
        return "MSG";
    }

    @Override
    public String getName() {
        return "MSG";
    }
}
