/*
 * Reads a keytab fixture through Keytab.read and checks that its single entry gives back the
 * expected principal, key version, encryption type and key bytes.
 */
package cz.drabevex.kerberos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.apache.directory.server.kerberos.shared.keytab.KeytabEntry;
import org.apache.directory.shared.kerberos.codec.types.EncryptionType;
import org.apache.directory.shared.kerberos.components.PrincipalName;
import org.junit.jupiter.api.Test;

class KeytabTest {

	/** http.keytab was written by MIT ktutil: addent -key -p HTTP/sso.example.test@EXAMPLE.TEST -k 3 -e aes128-cts-hmac-sha1-96 */
	@Test
	void readsKtutilKeytabWithServicePrincipalAndKey() throws Exception {
		// getResource resolves the name relative to this class's package, so the fixture must sit
		// in the matching package directory of the test resources.
		List<KeytabEntry> entries = Keytab.read(new File(getClass().getResource("http.keytab").toURI())).getEntries();

		assertEquals(1, entries.size());
		KeytabEntry entry = entries.get(0);
		assertEquals("HTTP/sso.example.test@EXAMPLE.TEST", entry.getPrincipalName());
		// KerberosAuthMethod.findKey compares this with the ticket's service name
		assertEquals("HTTP/sso.example.test", new PrincipalName(entry.getPrincipalName(), (int) entry.getPrincipalType()).getNameString());
		assertEquals(3, entry.getKeyVersion());
		assertEquals(EncryptionType.AES128_CTS_HMAC_SHA1_96, entry.getKey().getKeyType());
		// The key is the sixteen bytes 0 to 15, the length of an AES-128 key.
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 }, entry.getKey().getKeyValue());
	}
}
