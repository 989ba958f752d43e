/*
 * Checks that the ACME account for a section can authenticate and has agreed to the Terms of
 * Service. After authenticate, the section passes if the ToS are agreed or if the config already
 * holds an acmeClient instance with the same ID. Otherwise a warning with a ToS link is added.
 * Exceptions become error messages, and both of these outcomes return false.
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

import org.shredzone.acme4j.exception.AcmeException;

public class AcmeClientValidator implements ConfigValidator {

	@Override
	public boolean validate(Config config,ConfigSection section, ConfigValues values, Messages msg) {
		
		KeyShieldServiceLocator locator=KeyShieldServiceLocator.getInstance();
		ACMEClient client=new ACMEClient(locator.getCertificateService(),locator.getAcmeChallengeService(),section.getInstanceID());
		try {
			client.authenticate();
			if(client.isTosAgreed()) {
				return true;
			}
			
			//accept an already existing acmeClient instance
			if(config.getInstance("acmeClient",section.getInstanceID())!=null) {
				return true;
			}
			
			// Adding the warning does not let the section pass; control falls through to return
			// false.
			msg.addWarning("noTosAgreed","You need to agree to the <a href=\""+client.getTosURI()+"\" target=\"_blank\">Terms of Service Agreement</a> first.");
		} catch (InvalidParamException e) {
			msg.addError(e.getMessage());
		} catch (AcmeException e) {
			msg.addError(e.getMessage());
		} catch (AppException e) {
			msg.addError(e.getMessage());
		}
		
		return false;
	}

}
