/*
 * Stateful filter fed log lines in file order. A dated line records its level and ends any
 * exception, and undated lines after a message containing "Exception:" form an exception block,
 * while other undated lines pass unchanged. Within a block the first line is always kept, later
 * lines are kept up to maxLines in total, and kept lines inherit the last dated line's level. A
 * stack frame is kept only if it is the first frame after a non-frame line and starts with an
 * accepted class prefix.
 */
package cz.drabevex.logging;

import org.apache.commons.lang.StringUtils;

/**
 * Fast exception filter that can be used for rejecting exception tracks containing non-allowed classes and
 * also for limitting the length of exception output.
 *
 */
public class ExceptionFilter implements LogLineFilter<LogLine> {

    private boolean exception = false;

    private boolean wasStackLocation = false;

    private int lines = 0;

    private final String[] acceptClasses;

    private final int maxLines;

    private String level;

    public ExceptionFilter(int maxLines, String... acceptClasses) {
        this.maxLines = maxLines;
        this.acceptClasses = acceptClasses;
    }

    public boolean accept(LogLine line) {
        boolean ret = true;
        String msg = line.getMsg();
        if ("".equals(line.getDate())) {
            // msg line with no date
            if (!exception && msg.contains("Exception:")) {
                lines = 0;
                wasStackLocation = false;
                exception = true;
            }
            if (exception) {
                // lines counts kept lines only, so the opening line passes unchecked. The cap
                // covers "Caused by" lines too, since they do not restart the count.
                if (lines > 0) {
                    if (lines < maxLines) {
                        ret = acceptExceptionLine(line);
                    } else {
                        ret = false;
                    }
                }
                if (ret) {
                    line.setLevel(level);
                    ++lines;
                }
            }
        } else {
            level = line.getLevel();
            exception = false;
        }
        return ret;
    }

    private boolean acceptExceptionLine(LogLine line) {
        boolean ret;
        String msg = line.getMsg();
        if (StringUtils.isBlank(msg)) {
            ret = false;
        } else {
            // Lines like "\t... 12 more" are always dropped. Other non-frame lines, such as
            // "Caused by:", are kept and let the next frame be considered again.
            if (msg.startsWith("\t...")) {
                ret = false;
            } else {
                if (msg.startsWith("\tat")) {
                    ret = acceptStackLocation(msg);
                } else {
                    ret = true;
                    wasStackLocation = false;
                }
            }
        }
        return ret;
    }

    private boolean acceptStackLocation(String msg) {
        boolean ret;
        if (lines < 1) {
            // first line of exception contains exception class always
            ret = true;
        } else {
            if (!wasStackLocation && acceptedClass(msg)) {
                ret = true;
                wasStackLocation = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    private boolean acceptedClass(String msg) {
        boolean ret = false;
        for (String c : acceptClasses) {
            // Offset 4 skips "\tat ", so "\tat cz.drabevex.X.y(X.java:1)" matches the prefix "cz.drabevex".
            if (msg.regionMatches(4, c, 0, c.length())) {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
