/*
 * Checks line splitting. LogReader hands each line of a file to a callback without its CR LF or LF
 * ending, keeping empty lines and a final line with no ending. LineParser with a small buffer
 * hands an overlong line over in buffer-sized parts.
 */
package cz.drabevex.libs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.drabevex.logging.LogReader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LineParserTest {

    @Test
    void logReaderGetsLinesWithoutLineEnds(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("app.log");
        Files.write(log, "first\r\nsecond\n\nlast".getBytes(StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        new LogReader().read(log.toString(), buf -> {
            // The callback receives the line buffer in write mode. flip makes the written bytes
            // readable, and clear empties the buffer before the next line is written into it.
            buf.flip();
            lines.add(StandardCharsets.UTF_8.decode(buf).toString());
            buf.clear();
            return true;
        });
        assertEquals(List.of("first", "second", "", "last"), lines);
    }

    @Test
    void overlongLineIsHandedOverInParts() {
        // A capacity of 4 is smaller than the 6-byte line abcdef, which forces a split.
        LineParser p = new LineParser(4);
        java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap("abcdef\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals(true, p.parse(in));
        // The first part fills the buffer with abcd. Clearing the buffer lets parse continue from
        // the same input.
        assertEquals(4, p.getLineBuffer().position());
        p.getLineBuffer().clear();
        assertEquals(true, p.parse(in));
        // The remaining ef arrives as a 2-byte part, without the newline.
        assertEquals(2, p.getLineBuffer().position());
    }
}
