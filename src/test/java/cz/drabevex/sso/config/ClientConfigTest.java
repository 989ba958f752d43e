/*
 * Exercises ClientConfig from disk and back: a two-key file is loaded and its values and defaults
 * are read, then change maps are validated and applied. The result is saved and read by a second
 * instance, which must produce equal properties. The second test loads a Properties object holding
 * a non-numeric integer value. It expects a ConfigValueFormatException naming the key, and shows
 * that setIgnoreErrors(true) lets the raw string through so that only validate() fails later.
 */
package cz.drabevex.sso.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValues;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientConfigTest {

	@Test
	void clientConfigIsLoadedValidatedChangedSavedAndLoadedAgain(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("kshield.cfg");
		Files.write(file, Arrays.asList("clientOptions = BHD", "keepaliveInterval = 30"), StandardCharsets.ISO_8859_1);
		ClientConfig cfg = new ClientConfig();
		assertTrue(cfg.load(file.toString()));
		assertEquals("BHD", cfg.get("clientOptions"));
		assertEquals(30, cfg.getInt("keepaliveInterval"));
		// 9011 is not in the file, so it comes from the default ClientConfig declares for
		// broadcastPort.
		assertEquals(9011, cfg.getInt("broadcastPort"));
		assertTrue(cfg.validate());

		Messages msg = new Messages();
		Map<String, Object> rejected = new TreeMap<>();
		// 70000 lies beyond the highest TCP port, 65535. The rejected map is only validated, never
		// set, so cfg keeps its loaded values.
		rejected.put("broadcastPort", "70000");
		assertFalse(cfg.validate("client_config", new ConfigValues(cfg, rejected), msg));
		assertTrue(msg.contains(Message.Severity.ERROR, "broadcastPort"));

		Map<String, Object> change = new TreeMap<>();
		change.put("broadcastPort", 9100);
		// The text holds a newline, quotes, a hash and an equals sign, so the round trip at the
		// end checks that these survive the file format.
		change.put("disclaimerMessage", "Line one\nline \"two\", #3 = ok");
		assertTrue(cfg.validate("client_config", new ConfigValues(cfg, change), new Messages()));
		// validate alone leaves cfg unchanged; set applies the values and marks the configuration
		// modified, which isModified checks next.
		cfg.set("client_config", new ConfigValues(cfg, change), new Messages());
		assertTrue(cfg.isModified());
		assertTrue(cfg.save(file.toString()));

		ClientConfig reloaded = new ClientConfig();
		assertTrue(reloaded.load(file.toString()));
		// Comparing the full property sets checks every key, not only the two that changed.
		assertEquals(cfg.makeProperties(), reloaded.makeProperties());
		assertEquals(9100, reloaded.getInt("broadcastPort"));
		assertEquals("Line one\nline \"two\", #3 = ok", reloaded.get("disclaimerMessage"));
	}

	@Test
	void valueOutOfFormatFailsTheLoadUnlessErrorsAreIgnored() throws Exception {
		Properties props = new Properties();
		props.setProperty("keepaliveInterval", "soon");
		// Without setIgnoreErrors the load stops at the value that cannot be converted, here
		// "soon" for an integer key.
		ConfigValueFormatException ex = assertThrows(ConfigValueFormatException.class, () -> new ClientConfig().load(props));
		assertEquals("keepaliveInterval", ex.getKey());

		ClientConfig tolerant = new ClientConfig();
		tolerant.setIgnoreErrors(true);
		tolerant.load(props);
		// The unconverted string is kept as is, so get returns it and validate() then reports the
		// configuration invalid.
		assertEquals("soon", tolerant.get("keepaliveInterval"));
		assertFalse(tolerant.validate());
	}
}
