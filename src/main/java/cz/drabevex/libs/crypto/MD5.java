/*
 * Wraps a JDK MessageDigest: update takes bytes over any number of calls, and md5final copies the
 * 16-byte result into out, which needs room for 16 bytes, and resets the digest for the next
 * message.
 */
package cz.drabevex.libs.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest fed in parts; md5final writes the 16 digest bytes.
 */
public class MD5 {

    private final MessageDigest digest;

    public MD5() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] data) {
        digest.update(data);
    }

    public void md5final(byte[] out) {
        System.arraycopy(digest.digest(), 0, out, 0, 16);
    }
}
