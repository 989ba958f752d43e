/*
 * Checks AuthToken's challenge-response scheme. The secret is the hex MD5 of a string, and a
 * response is accepted when it equals the secret XORed byte by byte with the challenge.
 */
package cz.drabevex.libs.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.util.Hex;
import cz.drabevex.sso.services.auth.impl.AuthToken;

import org.junit.jupiter.api.Test;

class AuthTokenCryptoTest {

    @Test
    void secretIsHexMd5() {
        assertEquals("9098b617171e5464c43a69093fed6963", AuthToken.makeSecretFromString("abc"));
    }

    @Test
    void responseIsSecretXorChallenge() {
        String secret = AuthToken.makeSecretFromString("cn=user,o=org");
        // The loop indexes seed at every index of resp, so the challenge must decode to at least
        // the 16 bytes of the MD5 secret.
        String challenge = new RandomKeyGenerator().createKeyString(AuthToken.TOKEN_KEY_BYTES);
        byte[] resp = Hex.decode(secret);
        byte[] seed = Hex.decode(challenge);
        for (int i = 0; i < resp.length; i++) {
            resp[i] ^= seed[i];
        }
        assertTrue(AuthToken.auth(Hex.encode(resp), challenge, secret));
        // The same response checked against a different secret must be refused.
        assertFalse(AuthToken.auth(Hex.encode(resp), challenge, AuthToken.makeSecretFromString("other")));
    }
}
