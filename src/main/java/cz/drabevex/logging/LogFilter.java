/*
 * Processes raw log lines one at a time: each space-separated keyword of the filter must occur in
 * the line's bytes, and matching lines are numbered. From match startLine on, and while the output
 * collection holds fewer than count items (-1 means no limit), the line is decoded as UTF-8,
 * parsed and run through every added line filter. It is collected only if all filters accept it.
 */
package cz.drabevex.logging;

import com.eaio.stringsearch.BNDMWildcardsCI;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Fast search engine for scanning through application logs based on line ranges and keyword relevancy.
 *
 */
public class LogFilter<T> implements LineProcessor {

    private static final int MAX_LINE_LEN = 8000;

    CharBuffer decodedLine = CharBuffer.allocate(MAX_LINE_LEN);

    private static final Charset utf8 = Charset.forName("utf-8");

    private final CharsetDecoder utf8Decoder = utf8.newDecoder();

    private final int startLine;

    private final Collection<T> lines;

    private final Collection<LogLineFilter<T>> lineFilters = new ArrayList<LogLineFilter<T>>();

    private int lineNo = 0;

    private long totalLines = 0;

    private final int count;

    private byte[][] byteKeywords;

    BNDMWildcardsCI search = new BNDMWildcardsCI();

    private final LogLineParser<T> parser;

    public LogFilter(int startLine, int count, String filter, LogLineParser<T> parser, Collection<T> lines) {
        this.startLine = startLine;
        this.count = count;
        this.lines = lines;
        this.parser = parser;
        setFilter(filter);
    }

    public final void setFilter(String filter) {
        // Lower-cased and split on single spaces. Double spaces or an empty filter produce
        // zero-length keywords that onLogLine skips, so "" matches every line.
        String[] filterKeywords = filter.toLowerCase().split(" ");
        byteKeywords = new byte[filterKeywords.length][];
        for (int i = 0; i < filterKeywords.length; ++i) {
            byteKeywords[i] = filterKeywords[i].getBytes(utf8);
        }
    }

    public boolean onLogLine(ByteBuffer lineBuffer) {
        boolean readNext = true;

        boolean process = true;
        // The caller passes the buffer after writing the line into it: flip() exposes those bytes,
        // and clear() at the end readies the buffer for the next line. The search reads the
        // backing array from index 0 up to the limit.
        lineBuffer.flip();
        // fast byte-wise pre-processing
        for (byte[] kw : byteKeywords) {
            byte[] arr = lineBuffer.array();
            if (kw.length != 0 && search.searchBytes(arr, 0, lineBuffer.limit(), kw) == -1) {
                // keyword not found -> discard
                process = false;
                break;
            }
        }
        if (process) {
            if (lineNo >= startLine && (count == -1 || lines.size() < count)) {
                // full processing -> decode a copy of the line data
                decodedLine.clear();
                utf8Decoder.reset();
                utf8Decoder.decode(lineBuffer, decodedLine, true);
                utf8Decoder.flush(decodedLine);
                decodedLine.flip();
                T parsed = parser.parse(decodedLine);
                if (accepted(parsed)) {
                    lines.add(parsed);
                }
            }
            // Only keyword matches advance these counters, so startLine counts matching lines, not
            // file lines.
            ++lineNo;
            ++totalLines;
        }
        lineBuffer.clear();
        return readNext;
    }

    private boolean accepted(T line) {
        boolean ret = true;

        for (LogLineFilter<T> filter : lineFilters) {
            // &= still calls each filter after a rejection, so stateful filters such as
            // ExceptionFilter see every parsed line.
            ret &= filter.accept(line);
        }
        return ret;
    }

    public long getTotalLines() {
        return totalLines;
    }

    public void addLineFilter(LogLineFilter<T> filter) {
        lineFilters.add(filter);
    }
}
