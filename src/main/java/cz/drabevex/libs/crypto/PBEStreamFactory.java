/*
 * createOutputStream writes a fresh random salt and IV ahead of the ciphertext, and
 * createInputStream reads those 32 bytes back from the start of the stream before decrypting the
 * rest, so reader and writer share only the password. Both build their Cipher through cipher,
 * which derives the key from the password and that salt. The caller must close the output stream
 * so that the cipher writes its final padded block.
 */
package cz.drabevex.libs.crypto;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encrypting streams: the data is AES/CBC encrypted with a key derived from the
 * password (PBKDF2), preceded by the random salt and IV.
 */
public class PBEStreamFactory {

    private static final int SALT_LEN = 16;
    private static final int IV_LEN = 16;
    /**
     * Reader and writer must use the same count, since any other count derives a different key
     * from the same password and salt.
     */
    private static final int ITERATIONS = 65536;
    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    private static final SecureRandom random = new SecureRandom();

    private PBEStreamFactory() {
    }

    public static OutputStream createOutputStream(OutputStream out, char[] password)
            throws IOException, GeneralSecurityException {
        byte[] salt = new byte[SALT_LEN];
        byte[] iv = new byte[IV_LEN];
        random.nextBytes(salt);
        random.nextBytes(iv);
        // The salt and IV are written unencrypted, salt first, in the order that createInputStream
        // reads them back.
        out.write(salt);
        out.write(iv);
        return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, password, salt, iv));
    }

    public static InputStream createInputStream(InputStream in, char[] password)
            throws IOException, GeneralSecurityException {
        byte[] salt = readFully(in, SALT_LEN);
        byte[] iv = readFully(in, IV_LEN);
        return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, password, salt, iv));
    }

    private static Cipher cipher(int mode, char[] password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 128)).getEncoded();
        Cipher c = Cipher.getInstance(CIPHER);
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }

    private static byte[] readFully(InputStream in, int len) throws IOException {
        // readNBytes blocks until it has len bytes or the stream ends, so a shorter result means
        // the stream ended early.
        byte[] b = in.readNBytes(len);
        if (b.length < len) {
            throw new EOFException("encrypted stream too short");
        }
        return b;
    }
}
