/*
 * Checks Base64 on a fixed 200-byte array. The default output is broken into 76-character lines,
 * option 8 gives a single line, and decode reverses both.
 */
package cz.drabevex.libs.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class Base64Test {

    private final byte[] data = new byte[200];
    {
        for (int i = 0; i < data.length; i++) {
            // Multiplying by 7 and truncating to a byte spreads the values over the whole byte
            // range.
            data[i] = (byte) (i * 7);
        }
    }

    @Test
    void defaultBreaksLinesOf76AndDecodeJoinsThem() {
        String s = Base64.encodeBytes(data);
        String[] lines = s.split("\n");
        assertEquals(76, lines[0].length());
        // 200 bytes give 67 groups of 4, so 268 characters. At 76 per line that is three full
        // lines plus one of 40.
        assertEquals(4, lines.length);
        assertFalse(s.endsWith("\n"));
        assertArrayEquals(data, Base64.decode(s));
    }

    @Test
    void option8GivesOneLineOfTheSlice() {
        // Offset 10 and length 150 encode only bytes 10 to 159.
        String s = Base64.encodeBytes(data, 10, 150, 8);
        assertFalse(s.contains("\n"));
        assertArrayEquals(Arrays.copyOfRange(data, 10, 160), Base64.decode(s));
        // Option 8 output equals the default output with its line breaks removed, so line breaking
        // is the only difference.
        assertEquals(Base64.encodeBytes(data, 8), Base64.encodeBytes(data).replace("\n", ""));
    }
}
