/*
 * Holds one audit record, filled either from CSV tokens or from a level and message stamped with
 * the current date and time. The record is written back as a quoted CSV line, or, when the date is
 * empty, as a single tab-indented message line. matchesExample compares a record against a
 * template whose blank fields act as wildcards.
 */
package cz.drabevex.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class AuditLogLine {

    private String level;
    private String date;
    private String time;
    private String src;
    private String ip;
    private String user;
    private String action;
    private String[] args;
    private static final Charset utf8 = Charset.forName("utf-8");
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own formatter.
     */
    private static ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<SimpleDateFormat>() {

        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        }
    };

    private static ThreadLocal<SimpleDateFormat> timeFormatHolder = new ThreadLocal<SimpleDateFormat>() {

        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        }
    };

    public AuditLogLine(CSVTokenizer tokenizer) {
        // Tokens are consumed strictly in order: date, source, IP, user, then the action unless
        // the source is SWB.
        date = tokenizer.next();
        src = tokenizer.next();
        ip = tokenizer.next();
        user = tokenizer.next();
        List<String> aList = new ArrayList<String>(5);

        // SWB lines carry no action column
        if ("SWB".equals(src)) {
            action = "GET PASSWORD";
        } else {
            action = tokenizer.next();
        }
        // all remaining tokens are arguments
        while (tokenizer.hasNext()) {
            aList.add(tokenizer.next());
        }
        args = aList.toArray(new String[aList.size()]);
    }

    public AuditLogLine(String level, String msg) {
        Calendar cal = Calendar.getInstance();
        Date dt = cal.getTime();
        // Date and time are formatted from the same Date, so the two fields always describe one
        // instant.
        date = dateFormatHolder.get().format(dt);
        time = timeFormatHolder.get().format(dt);
        this.level = level;
        action = msg;
    }

    /**
     * Every field stays null, so matchesExample with such an instance as the example accepts any
     * line.
     */
    public AuditLogLine() {
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void write(OutputStream out) throws IOException {
        // An empty date marks a message-only line, written as a tab, the action and LF, with no
        // other fields.
        if (date.isEmpty()) {
            out.write(("\t" + action + "\n").getBytes(utf8));
        } else {
            // Only date, source, IP and action go into the quoted prefix. For example, d,s,i,a
            // with args x and y gives "d","s","i","a","x","y" followed by CR LF.
            out.write(("\"" + date + "\",\"" + src + "\",\"" + ip + "\",\""
                    + action + "\"").getBytes(utf8));
            // Lines built from a level and message have null args, which this treats as no
            // arguments.
            for (String arg : args != null ? args : new String[0]) {
                out.write((",\"" + arg + "\"").getBytes(utf8));
            }
            out.write(13);
            out.write(10);
        }
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getIp() {
        return ip;
    }

    public String getUser() {
        return user;
    }

    public String getAction() {
        return action;
    }

    public String[] getArgs() {
        return args;
    }

    public boolean matchesExample(AuditLogLine example) {
        // Each check runs only while earlier ones matched, so the first differing field ends the
        // comparison.
        boolean ret = true;
        if (!StringUtils.isBlank(example.action)) {
            // equals is called on the example's value, so a null field on this line yields false
            // instead of an exception.
            ret &= example.action.equals(this.action);
        }
        if (ret && !StringUtils.isBlank(example.ip)) {
            ret &= example.ip.equals(this.ip);
        }
        if (ret && !StringUtils.isBlank(example.user)) {
            ret &= example.user.equals(this.user);
        }
        if (ret && !StringUtils.isBlank(example.src)) {
            ret &= example.src.equals(this.src);
        }
        return ret;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
