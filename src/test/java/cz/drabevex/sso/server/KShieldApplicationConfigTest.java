/*
 * Starts a KShieldApplication with no configuration file in an empty temporary base directory and
 * checks what loadServerConfig creates. It expects a valid version 9 configuration and a JKS CA
 * keystore at keys/ca.store that opens with the configured password. It also expects a single
 * plain-HTTP webHost on port 8485 with admin enabled, and an embedded LDAP manager password other
 * than "default".
 */
package cz.drabevex.sso.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.config.ConfigSection;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KShieldApplicationConfigTest {

	@TempDir
	Path base;

	@Test
	void freshStartWithoutConfigurationFileEndsAsValidVersion9() throws Exception {
		KShieldApplication app = new KShieldApplication(null);
		// The timer already exists once the application is built; cancelling it first keeps it
		// from running while only the configuration is loaded.
		app.licenseRefreshTimer.cancel();
		// Pointing the provider at the temporary directory before the load makes every file the
		// load creates land there.
		app.filePathProvider = new BasicFilePathProvider(base.toString());

		assertTrue(app.loadServerConfig());

		assertEquals(9, app.config.getInt("configVersion"));
		assertTrue(app.config.validate());
		KeyStore ca = KeyStore.getInstance("JKS");
		try (InputStream in = Files.newInputStream(base.resolve("keys/ca.store"))) {
			ca.load(in, app.config.get("caKeystorePassword").toCharArray());
		}
		List<ConfigSection> hosts = app.config.getInstances("webHost");
		assertEquals(1, hosts.size());
		assertEquals(8485, hosts.get(0).getInt("port"));
		assertFalse(hosts.get(0).getBoolean("ssl"));
		assertTrue(hosts.get(0).getBoolean("adminEnabled"));
		assertNotEquals("default", app.config.get("embeddedLDAPManagerPassword"));
	}
}
