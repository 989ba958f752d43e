package cz.drabevex.sso.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.ldap.ServerAddress;
import cz.drabevex.libs.restlet.Utf8ResourceControl;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppConfigTest {

	@Test
	void configurationIsLoadedValidatedChangedSavedAndLoadedAgain(@TempDir Path dir) throws Exception {
		BasicFilePathProvider fpp = new BasicFilePathProvider(dir.toString());
		Path file = dir.resolve("configuration.properties");
		Properties props = new Properties();
		props.setProperty("configVersion", "9");
		props.setProperty("webUsername", "operator");
		props.setProperty("apiCertificate", "");
		props.setProperty("ldap_instances", Multivalue.make(Arrays.asList("dir1"), ','));
		props.setProperty("ldap_dir1_ldapServers", Multivalue.make(Arrays.asList("{\"host\":\"127.0.0.1\",\"port\":636,\"ssl\":true}"), ','));
		props.setProperty("ldap_dir1_mgrUser", "cn=mgr,o=org");
		props.setProperty("ldap_dir1_mgrPassword", "secret");
		props.setProperty("if_instances", Multivalue.make(Arrays.asList("main"), ','));
		props.setProperty("if_main_serverAddress", "127.0.0.1");
		props.setProperty("if_main_serverPort", "9020");
		props.setProperty("if_main_ldap", "dir1");
		try (OutputStream out = Files.newOutputStream(file)) {
			props.store(out, null);
		}

		AppConfig cfg = new AppConfig(fpp);
		cfg.init();
		assertTrue(cfg.load(file.toString()));
		assertTrue(cfg.validate());
		assertEquals("operator", cfg.get("webUsername"));
		// an empty value without a default is not set
		assertNull(cfg.get("apiCertificate"));
		assertEquals(Arrays.asList("main"), cfg.getInstanceIDs("if"));
		ConfigSection main = cfg.getInstance("if", "main");
		assertEquals(9020, main.getInt("serverPort"));
		assertEquals("127.0.0.1", cfg.getInstance("ldap", "dir1").getObjects("ldapServers", ServerAddress.class).get(0).getHost());

		// clients cannot connect to 0.0.0.0 unless the interface overrides the client address
		Map<String, Object> rejected = new TreeMap<>();
		rejected.put("serverAddress", "0.0.0.0");
		Messages msg = new Messages();
		assertFalse(cfg.validate(main.getKey(), new ConfigValues(cfg, rejected), msg));
		assertTrue(msg.contains(Message.Severity.ERROR, "serverAddress"));

		Map<String, Object> second = new TreeMap<>();
		second.put("instanceID", "backup");
		second.put("serverAddress", "127.0.0.1");
		second.put("serverPort", 9021);
		second.put("ldap", "dir1");
		msg = new Messages();
		assertTrue(cfg.validate("if", new ConfigValues(cfg, second), msg), msg.getMessages().toString());
		cfg.set("if", new ConfigValues(cfg, second), msg);
		cfg.set("webUsername", "admin2");
		cfg.setMessages(ResourceBundle.getBundle("messages", new Locale("en"), new Utf8ResourceControl()));
		assertTrue(cfg.save(file.toString()));
		// every value's comment is a text of the messages, none a key left as it is
		assertFalse(Files.readString(file, StandardCharsets.ISO_8859_1).contains("# m:"));

		AppConfig reloaded = new AppConfig(fpp);
		reloaded.init();
		assertTrue(reloaded.load(file.toString()));
		assertEquals(cfg.makeProperties(), reloaded.makeProperties());
		assertEquals(Arrays.asList("main", "backup"), reloaded.getInstanceIDs("if"));
		assertEquals(9021, reloaded.getInstance("if", "backup").getInt("serverPort"));
		assertEquals("admin2", reloaded.get("webUsername"));
	}
}
