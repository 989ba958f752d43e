package cz.drabevex.libs.crypto;

import java.security.SecureRandom;

/**
 * Random passwords shaped by a pattern, one character for each pattern character:
 * c consonant, v vowel, C and V their upper case, l lower-case letter, u upper-case letter,
 * d digit, h hex digit, s symbol, * letter or digit. A backslash takes the next character
 * literally; any other character is copied.
 */
public class PasswordGenerator {

    private static final String CONSONANTS = "bcdfghjklmnpqrstvwxz";
    private static final String VOWELS = "aeiouy";
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER = LOWER.toUpperCase();
    private static final String DIGITS = "0123456789";
    private static final String HEX = "0123456789abcdef";
    private static final String SYMBOLS = "!#%*+-.:=?@_";
    private static final String ALNUM = LOWER + UPPER + DIGITS;

    private static final SecureRandom random = new SecureRandom();

    private PasswordGenerator() {
    }

    public static String getRandomPassword(String pattern) {
        StringBuilder sb = new StringBuilder(pattern.length());
        for (int i = 0; i < pattern.length(); i++) {
            char p = pattern.charAt(i);
            if (p == '\\' && i + 1 < pattern.length()) {
                sb.append(pattern.charAt(++i));
                continue;
            }
            String chars = charsFor(p);
            sb.append(chars == null ? p : chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static String charsFor(char p) {
        switch (p) {
            case 'c': return CONSONANTS;
            case 'v': return VOWELS;
            case 'C': return CONSONANTS.toUpperCase();
            case 'V': return VOWELS.toUpperCase();
            case 'l': return LOWER;
            case 'u': return UPPER;
            case 'd': return DIGITS;
            case 'h': return HEX;
            case 's': return SYMBOLS;
            case '*': return ALNUM;
            default: return null;
        }
    }
}
