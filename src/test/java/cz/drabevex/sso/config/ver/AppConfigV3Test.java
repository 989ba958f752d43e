/*
 * Checks the upgrade from a version 1 property set to version 3. The result of upgradeFromV1 is
 * loaded into an initialised AppConfigV3. The flat edir_ keys must reappear inside an "ldap"
 * instance named eDirectory, and serverPort must move into the "if" instance Interface1, which
 * names that connector by its ID.
 */
package cz.drabevex.sso.config.ver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.config.ConfigSection;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppConfigV3Test {

	@Test
	void upgradeStoresConnectorAndInterfaceAsInstancesThatGetInstancesReadsBack(@TempDir Path dir) throws Exception {
		Properties v1 = new Properties();
		v1.setProperty("enableEDirAuth", "true");
		v1.setProperty("edir_ldapHost", "dir.example.org");
		v1.setProperty("edir_wstrustMgrFDN", "cn=mgr,o=org");
		v1.setProperty("edir_wstrustMgrPassword", "secret");
		v1.setProperty("serverPort", "9020");
		BasicFilePathProvider fpp = new BasicFilePathProvider(dir.toString());

		AppConfigV3 cfg = new AppConfigV3(fpp);
		cfg.init();
		cfg.load(AppConfigV3.upgradeFromV1(v1, fpp));

		// A value of 3 shows the chain ran up to this class's version, not only to the output of
		// the first step.
		assertEquals(3, cfg.getInt("configVersion"));
		assertEquals(Arrays.asList("eDirectory"), cfg.getInstanceIDs("ldap"));
		ConfigSection ldap = cfg.getInstances("ldap").get(0);
		assertEquals("dir.example.org", ldap.get("ldapHost"));
		// renamed and added by upgradeFromV2 under the instance's key
		assertEquals("cn=mgr,o=org", ldap.get("mgrUser"));
		assertTrue(ldap.getBoolean("customAttributes"));
		ConfigSection ifc = cfg.getInstance("if", "Interface1");
		// The interface refers to its connector by instance ID, the same string that
		// getInstanceIDs returned above.
		assertEquals("eDirectory", ifc.get("ldap"));
		assertEquals(9020, ifc.getInt("serverPort"));
	}
}
