/*
 * Checks a configuration value that names a keystore alias by looking the certificate up through
 * the certificate service, and records any problem as a message against the alias key. A blank
 * alias fails at once. Otherwise success only means the lookup returned without throwing, and the
 * fetched certificate itself is discarded.
 */
package cz.drabevex.sso.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.KeyUsageFilter;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateValidator implements ConfigValidator
{

	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(CertificateValidator.class);

	private final String aliasKey;
	/**
	 * When true, the alias must resolve to an entry that has a private key; otherwise a plain
	 * certificate lookup is enough.
	 */
	private boolean privateKeyEntry;
	private KeyUsageFilter keyUsage;

	public CertificateValidator(String aliasKey, boolean privateKeyEntry, KeyUsageFilter keyUsage)
	{
		this.aliasKey = aliasKey;
		this.privateKeyEntry = privateKeyEntry;
		this.keyUsage = keyUsage;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg)
	{
		// Stays false unless one of the two lookups completes, so every catch branch falls through
		// to a false result.
		boolean ret = false;
		String alias = "";

		try
		{

			CertificateService certService = KeyShieldServiceLocator.getInstance().getCertificateService();

			alias = values.get(aliasKey);

			// Blank covers null, empty and whitespace-only values.
			if (StringUtils.isBlank(alias))
			{
				msg.addError(aliasKey, "m:cfg.err.valuemissing").addKey(aliasKey);
				return false;
			}

			if (privateKeyEntry)
			{
				certService.getCertificateWithPrivateKey("ca", alias);
				ret = true;
			}
			else
			{
				certService.getCertificate("ca", alias);
				ret = true;
			}

		}
		catch (ConfigValueFormatException | ConfigValueMissingException e)
		{
			msg.addError(e.getKey(), e.getMessage()).t(
					e.getLocalizedMessage());
		}
		catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException e)
		{
			// Keystore access failures are reported both as plain text and under the
			// cfg.err.keystore.read key, with the alias and the cause as arguments.
			msg.addError(aliasKey, "Error reading certificate '" + alias + "' :" + e.getMessage()).t("cfg.err.keystore.read", alias,
					e.getMessage());
		}
		catch (InvalidParamException e)
		{
			msg.addError(aliasKey, "No certificate '" + alias + "' found.");
		}

		return ret;
	}

}
