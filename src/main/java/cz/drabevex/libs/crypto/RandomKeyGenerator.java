package cz.drabevex.libs.crypto;

import cz.drabevex.libs.util.Hex;

import java.security.SecureRandom;

/**
 * Random keys; the string form is the key's bytes in hex.
 */
public class RandomKeyGenerator {

    private final SecureRandom random = new SecureRandom();

    public byte[] createKey(int length) {
        byte[] key = new byte[length];
        random.nextBytes(key);
        return key;
    }

    public String createKeyString(int length) {
        return Hex.encode(createKey(length));
    }
}
