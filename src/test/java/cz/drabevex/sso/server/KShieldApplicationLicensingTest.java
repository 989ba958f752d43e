package cz.drabevex.sso.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.sso.services.KShieldFeature;
import cz.drabevex.sso.services.impl.ServiceProviderImpl;

import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.SimpleSequence;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KShieldApplicationLicensingTest {

	@TempDir
	Path base;

	@Test
	void licenceFileIsRefusedAndServerRunsAsDemo() throws Exception {
		Files.createDirectories(base.resolve("license"));
		Files.writeString(base.resolve("license/customer.lic"), "customer=ACME\nquantity=1000\nsaml=1\n");
		KShieldApplication app = new KShieldApplication(null);
		app.filePathProvider = new BasicFilePathProvider(base.toString());
		app.ssoServices = ServiceProviderImpl.getInstance(app, app.getAlertService());
		Set<KShieldFeature> features = app.getEnabledFeatures();
		try {
			app.startLicensing();

			assertEquals(0, ((SimpleSequence)app.get("licenses")).size());
			assertEquals("Unregistered DEMO", ((SimpleScalar)app.get("licenseCustomer")).getAsString());
			assertEquals(5, ((SimpleNumber)app.get("licenseCount")).getAsNumber().intValue());
			for (KShieldFeature licensed : EnumSet.of(KShieldFeature.SAML, KShieldFeature.JWT, KShieldFeature.RADIUSCLIENT,
					KShieldFeature.RADIUSSERVER, KShieldFeature.REDIRECT, KShieldFeature.NTFY)) {
				assertFalse(features.contains(licensed), licensed.name());
			}
			// "oidc" is not a declared quantity, so it is not licence-gated
			assertTrue(features.contains(KShieldFeature.OIDC));
		} finally {
			app.licenseRefreshTimer.cancel();
		}
	}
}
