/*
 * Opens a configured keystore file with its configured password and type to show that it loads and
 * holds a key entry with a certificate. The file is looked up under basePath, and the loaded store
 * is searched with getKeyEntryCertificate. Key-length limits of the installed cryptography policy
 * are logged, and a warning is added when AES is capped below 256 bits and the password is longer
 * than seven characters. Each failure kind is mapped to a Messages error on the file or password
 * key.
 */
package cz.drabevex.sso.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates if defined keystore contains a key entry certificate,
 * and if defined password can be used to load keystore with given type.
 */
public class KeyStoreValidator implements ConfigValidator
{
	private static final Logger log = LoggerFactory.getLogger(KeyStoreValidator.class);

	/**
	 * fileKey serves both as a ConfigValues key and as a subdirectory name under basePath.
	 */
	private final String fileKey;
	private final String passwordKey;
	private final String basePath;
	/**
	 * Optional second subdirectory, tried when the fileKey one lacks the file; null disables it.
	 */
	private final String altPath;
	private final String type;

	public KeyStoreValidator(String basePath, String type, String fileKey, String passwordKey)
	{
		this.basePath = basePath;
		this.type = type;
		this.fileKey = fileKey;
		this.passwordKey = passwordKey;
		this.altPath = null;
	}

	public KeyStoreValidator(String basePath, String altPath, String type, String fileKey, String passwordKey)
	{
		this.basePath = basePath;
		this.altPath = altPath;
		this.type = type;
		this.fileKey = fileKey;
		this.passwordKey = passwordKey;
	}

	/**
	 * Returns true once the store loads and a key entry certificate is found, even if the
	 * key-length warning was added.
	 */
	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg)
	{
		boolean ret = false;
		// Shown in messages when failure happens before the path is resolved.
		String filePath = "?";

		try
		{
			String fileName = values.get(fileKey);
			String password = values.get(passwordKey);
			// A missing password is treated as empty so that toCharArray below works.
			if (password == null) password = "";
			// Lookup order is basePath/fileKey/fileName, then basePath/altPath/fileName, else
			// basePath/fileName; for example basePath /conf, fileKey ks and fileName a.jks give
			// /conf/ks/a.jks when that file exists.
			if(new File(basePath, fileKey + "/" + fileName).exists())
			{
				filePath = new File(basePath, fileKey + "/" + fileName).getAbsolutePath();
			}
			else if (altPath != null && new File(basePath, altPath + "/" + fileName).exists())
			{
				filePath = new File(basePath, altPath + "/" + fileName).getAbsolutePath();
			}
			else
			{
				// The fallback path is not checked for existence; a missing file surfaces as
				// FileNotFoundException when it is opened.
				filePath = new File(basePath, fileName).getAbsolutePath();
			}

			KeyStore store = KeyStore.getInstance(type);
			try (FileInputStream is = new FileInputStream(filePath))
			{
				store.load(is, password.toCharArray());

				X509Certificate cert = getKeyEntryCertificate(store);
				if(cert == null)
					throw new KeyStoreException("Invalid keystore! No suitable certificate and key found!");

				// These two lookups and the provider name are only logged; only the AES limit
				// below affects the outcome.
				int max = Cipher.getMaxAllowedKeyLength(cert.getSigAlgName());
				log.info("max " + cert.getSigAlgName() + " key size: " + max);
				max = Cipher.getMaxAllowedKeyLength(cert.getPublicKey().getAlgorithm());
				log.info("max " + cert.getPublicKey().getAlgorithm() + " key size: " + max);
				log.info("store provider: " + store.getProvider().getName());

				max = Cipher.getMaxAllowedKeyLength("AES");
				log.info("max AES key size: " + max);
				// Cipher.getMaxAllowedKeyLength gives at least 256 for AES under the unlimited
				// policy, so a lower value means restricted cryptography.
				boolean unlimited = (max >= 256);
				if(!unlimited)
				{
					if(password.length() > 7)
					{
						msg.addWarning(passwordKey, "Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files are not installed. Cryptography is limited. Keystores using password longer than 7 characters will not work.");
					}
				}
			}

			ret = true;
		}
		catch (ConfigValueFormatException e)
		{
			msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
		}
		catch (ConfigValueMissingException e)
		{
			msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
		}
		catch (KeyStoreException e)
		{
			msg.addError(passwordKey, "Error reading keystore file '" + filePath + "' :" + e.getMessage()).t("cfg.err.keystore.read", filePath, e.getMessage());
		}
		catch (NoSuchAlgorithmException e)
		{
			msg.addError(passwordKey, "Error reading keystore file '" + filePath + "' :" + e.getMessage()).t("cfg.err.keystore.read", filePath, e.getMessage());
		}
		catch (CertificateException e)
		{
			msg.addError(passwordKey, "Error reading keystore file '" + filePath + "' :" + e.getMessage()).t("cfg.err.keystore.read", filePath, e.getMessage());
		}
		catch (FileNotFoundException e)
		{
			// Caught before its superclass IOException so a missing file is reported on the file
			// key, while other I/O errors from load are reported as a wrong password.
			msg.addError(fileKey, "File '" + filePath + "' doesn't exist!").t("cfg.err.keystore.missing", filePath);
		}
		catch (IOException e)
		{
			msg.addError(passwordKey, "Failed to decrypt private key! Invalid password ?").t("cfg.err.keystore.password").addKey(fileKey);
		}

		return ret;
	}

	/**
	 * Walks every alias and returns the certificate of the last key entry seen, or null when the
	 * store has no key entries; certificate-only entries are ignored.
	 */
	public static X509Certificate getKeyEntryCertificate(final KeyStore ks)
		throws KeyStoreException
	{
		X509Certificate cert = null;
		for(final Enumeration<String> e = ks.aliases(); e.hasMoreElements();)
		{
			final String alias = e.nextElement();
			if(ks.isKeyEntry(alias))
			{
				cert = (X509Certificate)ks.getCertificate(alias);
			}
		}
		return cert;
	}
}
