/*
 * Checks the pattern language of PasswordGenerator.getRandomPassword: each pattern letter yields
 * one character of its class, and a backslash makes the next character literal.
 */
package cz.drabevex.libs.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordGeneratorTest {

    @Test
    void eachPatternLetterGivesItsKindOfCharacter() {
        // Fifty rounds give the random choices room to produce a character outside its expected
        // class.
        for (int i = 0; i < 50; i++) {
            // In lower case, c gives a consonant and v a vowel (counting y). s gives a symbol that
            // is neither alphanumeric nor whitespace, and d gives a digit.
            assertTrue(PasswordGenerator.getRandomPassword("cvcvsdddscvcvsddd")
                    .matches("[b-df-hj-np-tv-z][aeiouy][b-df-hj-np-tv-z][aeiouy][^a-zA-Z0-9\\s]\\d{3}[^a-zA-Z0-9\\s]"
                            + "[b-df-hj-np-tv-z][aeiouy][b-df-hj-np-tv-z][aeiouy][^a-zA-Z0-9\\s]\\d{3}"));
            // Upper-case V and C give upper-case vowels and consonants.
            assertTrue(PasswordGenerator.getRandomPassword("VVCC").matches("[AEIOUY]{2}[B-DF-HJ-NP-TV-Z]{2}"));
            // h gives a lower-case hex digit and * any letter or digit. l gives a lower-case
            // letter and u an upper-case one.
            assertTrue(PasswordGenerator.getRandomPassword("hhhhhhhh*****lu").matches("[0-9a-f]{8}[a-zA-Z0-9]{5}[a-z][A-Z]"));
        }
    }

    @Test
    void backslashTakesTheNextCharacterLiterally() {
        String p = PasswordGenerator.getRandomPassword("dd\\ \\dd");
        // The seven pattern characters d, d, backslash, space, backslash, d, d reduce to five once
        // the escapes are taken. The output therefore has a literal space and a literal d in its
        // middle.
        assertEquals(5, p.length());
        assertTrue(p.matches("\\d\\d d\\d"), p);
    }

    @Test
    void passwordsDiffer() {
        // Two random 32-character hex strings practically never coincide, so this check fails only
        // if generation repeats itself.
        assertNotEquals(PasswordGenerator.getRandomPassword("hhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhh"),
                PasswordGenerator.getRandomPassword("hhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhh"));
    }
}
