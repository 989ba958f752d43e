package cz.drabevex.libs.util;

import java.nio.ByteBuffer;

/**
 * Splits bytes into lines. Each parse call moves bytes from the input into the line buffer,
 * without the line end ("\n" or "\r\n"); the caller clears the line buffer after taking a line.
 * A line longer than the maximum is handed over in parts of the maximum length.
 */
public class LineParser {

    private final ByteBuffer line;

    public LineParser(int maxLineLen) {
        line = ByteBuffer.allocate(maxLineLen);
    }

    public void reset() {
        line.clear();
    }

    /**
     * @return true when the line buffer holds a whole line, false when the input ran out first
     */
    public boolean parse(ByteBuffer in) {
        while (in.hasRemaining()) {
            byte b = in.get();
            if (b == '\n') {
                if (line.position() > 0 && line.get(line.position() - 1) == '\r') {
                    line.position(line.position() - 1);
                }
                return true;
            }
            line.put(b);
            if (!line.hasRemaining()) {
                return true;
            }
        }
        return false;
    }

    public ByteBuffer getLineBuffer() {
        return line;
    }
}
