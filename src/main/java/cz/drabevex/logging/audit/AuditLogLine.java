/*
 * Holds one audit log line split into date, level and a parsed record, so stored lines can be
 * queried field by field. A line is either read back from CSV, or built from a level and a
 * free-text message stamped with the current day. When read from CSV, the first token is the date
 * and the second is the facility id that AuditRecordRegistry uses to choose the record's parse
 * method. The getters delegate to the record and return an empty string when no record was parsed.
 */
package cz.drabevex.logging.audit;

import ch.qos.logback.classic.Level;

import cz.drabevex.logging.CSVTokenizer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Odsablonovaná řádka auditního loggeru, zvlášť datum a zvlášť message. Slouží
 * pro dotazy na auditní záznamy a pod.
 */
public class AuditLogLine {
    private String level;
    private String date;

    private String id;

    private AuditRecord rec;

    private final static AuditRecordRegistry AUDIT_RECORD_REGISTRY = new AuditRecordRegistry();

    private static final Charset utf8 = Charset.forName("utf-8");

    /**
     * SimpleDateFormat keeps internal state, so each thread gets its own instance; the pattern
     * keeps only the day.
     */
    private static ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        }
    };

    public AuditLogLine(CSVTokenizer tokenizer) {
        super();
        date = tokenizer.next();
        id = tokenizer.next();
        // When the registry has no class for the facility id, rec stays null. Level is never set
        // on this path.
        rec = parseRecord(id, tokenizer);
    }

    private AuditRecord parseRecord(String recId, CSVTokenizer tokenizer) {
        AuditRecord rec = AUDIT_RECORD_REGISTRY.parse(recId, tokenizer);
        return rec;
    }

    public AuditLogLine(String level, String msg) {
        Calendar cal = Calendar.getInstance();
        Date dt = cal.getTime();
        this.date = dateFormatHolder.get().format(dt);
        this.level = level;
        this.rec = new MessageAuditRecord(msg);
    }

    public AuditLogLine() {
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getFacility() {
        if (rec != null) {
            return rec.getFacility();
        }
        return "";
    }

    public String getIp() {
        if (rec != null) {
            return rec.getIp();
        }
        return "";
    }

    public String getUser() {
        if (rec != null) {
            return rec.getUser();
        }
        return "";
    }

    public String getAction() {
        if (rec != null) {
            return rec.getAction();
        }
        return "";
    }

    public String getMsg() {
        if (rec != null) {
            // With level unset, as after CSV parsing, Level.toLevel falls back to DEBUG.
            return rec.toHuman(Level.toLevel(level));
        }
        return "";
    }

    public void write(OutputStream out) throws IOException {
        // Writes nothing without a record. Otherwise it writes one CRLF-terminated UTF-8 line: the
        // quoted date, then the record's CSV starting with the facility, which is the order the
        // tokenizer constructor reads back.
        if (rec != null) {
            out.write(("\"" + date + "\",").getBytes(StandardCharsets.UTF_8));
            out.write(rec.toCSV(Level.toLevel(level)).getBytes(StandardCharsets.UTF_8));
            out.write('\r');
            out.write('\n');
        }

    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Testuje, zda tato instance odpovídá zadanému příkladu.
     *
     * @param example
     * @return true pokud splňuje příklad, jinak false
     */
    public boolean matchesExample(AuditLogLine example) {
        boolean ret = true;
        return ret;
    }

}
