/*
 * Uses RSAPKIService to check that a key pair stored in a directory under a password is read back
 * by a second service given the same password.
 */
package cz.drabevex.libs.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cz.drabevex.sso.services.impl.RSAPKIService;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PBEStreamFactoryTest {

    @Test
    void privateKeyReadsBackOnlyWithItsPassword(@TempDir Path dir) throws Exception {
        RSAPKIService first = new RSAPKIService("kshield");
        // On the empty directory, this first init creates the key pair and stores it under the
        // password secret.
        first.init(dir.toString(), "secret");

        RSAPKIService again = new RSAPKIService("kshield");
        again.init(dir.toString(), "secret");
        assertArrayEquals(first.getEncodedPublicKey(), again.getEncodedPublicKey());

        RSAPKIService wrong = new RSAPKIService("kshield");
        wrong.init(dir.toString(), "other");
        // A wrong password does not throw. The service ends up with a public key that differs from
        // the stored one.
        assertFalse(java.util.Arrays.equals(first.getEncodedPublicKey(), wrong.getEncodedPublicKey()));
    }
}
