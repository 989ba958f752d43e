/*
 * Checks NTLM settings by reading five configured values and opening a Netlogon connection to the
 * domain controller with them. Validation passes only if that connection attempt succeeds. Any
 * failure is reported to the supplied Messages object and turns the result to false; the method
 * does not throw.
 */
package cz.drabevex.sso.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidatorBase;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;

import java.security.SecureRandom;

import org.ntlmv2.liferay.NetlogonConnection;
import org.ntlmv2.liferay.NtlmManager;
import org.ntlmv2.liferay.NtlmServiceAccount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* function: Validates NTLM authentication parameter values.
 */
public class NTLMAuthenticationValidator extends ConfigValidatorBase {

	/** Logger */
	private static Logger log = LoggerFactory.getLogger(NTLMAuthenticationValidator.class);

	/**
	 * Each of these holds the name of a configuration value to read, not the value itself.
	 */
	private final String domainKey;
	private final String dcHostKey;
	private final String dcNameKey;
	private final String userKey;
	private final String passKey;

	public NTLMAuthenticationValidator(String domainKey, String dcHostKey, String dcNameKey, String userKey, String passKey) {
		this.domainKey = domainKey;
		this.dcHostKey = dcHostKey;
		this.dcNameKey = dcNameKey;
		this.userKey = userKey;
		this.passKey = passKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg)	{

		boolean ret = false;

		try {
			String domain = values.get(domainKey);
			String dcHost = values.get(dcHostKey);
			String dcName = values.get(dcNameKey);
			String user = values.get(userKey);
			String pass = values.get(passKey);

			// account name without domain is turned into a machine account name
			if (user.indexOf('@') == -1) {
				// Worked examples for domain "CORP": "host" becomes "host$@CORP", "host$" becomes
				// "host$@CORP", and "svc@CORP" is left unchanged.
				if (user.endsWith("$")) {
					user = user + "@" + domain;
				} else {
					user = user + "$@" + domain;
				}
			}

			NtlmManager mgr = new NtlmManager(domain, dcHost, dcName, user, pass);
			NetlogonConnection netlogonConnection = new NetlogonConnection();
			try {
				// This connect call is the real check. If it throws, control jumps to the generic
				// catch below and the method returns false.
				netlogonConnection.connect(dcHost, dcName, new NtlmServiceAccount(user, pass), new SecureRandom());
			} finally {
				// Disconnect runs even when connect failed. Its own errors are only logged, so
				// they never hide the connect outcome or turn a success into a failure.
				try {
					netlogonConnection.disconnect();
				} catch (Exception e) {
					log.debug("Failed to close Netlogon connection!", e);
				}
			}

			// Reached only when all values were readable and connect returned normally.
			ret = true;

		} catch (ConfigValueFormatException e) {
			// A malformed or missing value is reported under the offending key, together with a
			// translation key.
			msg.addError(e.getKey(), "Invalid value format!").t("cfg.err.valueformat");
		} catch (ConfigValueMissingException e) {
			msg.addError(e.getKey(), "Missing value!").t("cfg.err.valuemissing");
		} catch (Exception e) {
			// Other failures, such as network or authentication errors, are reported without a
			// key, using the exception message.
			msg.addError("Failed to validate NTLM authentication parameters: " + e.getMessage());
			log.debug("Failed to validate NTLM authentication parameters!", e);
		}
		return ret;
	}
}
