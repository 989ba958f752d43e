/*
 * Validates an ACME configuration section by calling fetchCertificate for a fixed test domain. The
 * ACMEClient is built from the service locator's certificate and challenge services and the
 * section's instance ID. If no exception is thrown, the result is true. Each of the four caught
 * exception types adds its message as an error and yields false.
 */
package cz.drabevex.sso.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.sso.cert.ACMEClient;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.shredzone.acme4j.exception.AcmeException;

public class AcmeCertValidator implements ConfigValidator {

	@Override
	public boolean validate(Config config,ConfigSection section, ConfigValues values, Messages msg) {
		
		KeyShieldServiceLocator locator=KeyShieldServiceLocator.getInstance();
		ACMEClient client=new ACMEClient(locator.getCertificateService(),locator.getAcmeChallengeService(),section.getInstanceID());
		try {
			List<String> domains=new ArrayList<>();
			
			// The domain list is fixed here; the section's own values are not read for it.
			domains.add("acme-test.example");
			client.fetchCertificate(domains);
			return true;
		} catch (InvalidParamException e) {
			msg.addError(e.getMessage());
		} catch (AcmeException e) {
			msg.addError(e.getMessage());
		} catch (AppException e) {
			msg.addError(e.getMessage());
		} catch (IOException e) {
			msg.addError(e.getMessage());
		}
		
		return false;
	}

}
