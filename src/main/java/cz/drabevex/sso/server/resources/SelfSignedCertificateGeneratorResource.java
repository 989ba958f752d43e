/*
 * A REST form resource that shows and handles the self-signed certificate form for a certificate
 * id taken from the request path. It keeps its files in a per-id directory under the application's
 * keys path. onFormRequested builds the form definition and pre-fills it from the values last
 * saved for that id. onFormReceived creates the directory, calls SelfSignedCert.generate with the
 * ca and noext query flags, saves the submitted values and returns the keystore name and password
 * as JSON. getCertPath confines each id to the keys directory, and last_vals.json links one
 * submission to the next form request.
 */
package cz.drabevex.sso.server.resources;

import com.fasterxml.jackson.core.JsonGenerator;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.IntValueValidator;
import cz.drabevex.libs.config.PasswordChangeValidator;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.crypto.RSAKeySize;
import cz.drabevex.sso.cert.SelfSignedCert;
import cz.drabevex.libs.config.ISOCountries;
import cz.drabevex.sso.config.NewFileValidator;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.operator.OperatorCreationException;
import org.restlet.data.Form;
import org.restlet.representation.Representation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelfSignedCertificateGeneratorResource extends AbstractFormResource {

	private static final String CERTGEN_FORM = "certgen.form";
	private static final Logger log = LoggerFactory.getLogger(SelfSignedCertificateGeneratorResource.class);

	/**
	 * Resolved once per resource instance through the service locator, so the application must be
	 * set up before the resource is created.
	 */
	private final String basePath = KeyShieldServiceLocator.getInstance().getApplication().getFilePathProvider()
			.getPath("keys");

	@Override
	protected Representation onFormReceived(Config form) {
		try {
			// An id that resolves outside the keys directory makes getCertPath throw
			// IllegalArgumentException, which is not caught below and so leaves this method.
			String certId = (String) getRequest().getAttributes().get("id");
			File certPath = getCertPath(certId);
			// A failed mkdirs is only logged, and generation still goes ahead.
			if (!certPath.exists() && !certPath.mkdirs()) {
				log.error("error creating path: " + certPath.getAbsolutePath());
			}
			Form queryParams = getReference().getQueryAsForm();
			// A missing flag defaults to false, and any value other than a case-insensitive "true"
			// also gives false.
			boolean ca = Boolean.parseBoolean(queryParams.getFirstValue("ca", "false"));
			boolean noext = Boolean.parseBoolean(queryParams.getFirstValue("noext", "false"));
			SelfSignedCert.generate(certPath.getAbsolutePath(), form, ca, noext);
			// Runs only after generate returns normally, so a failed generation leaves the
			// previously saved values in place.
			storeValues(form);
			String httpsKeystore = form.get("alias") + ".p12";
			// Read after generate, so it holds the generated password when the user entered none;
			// result and messages come from the superclass.
			String httpsKeystorePassword = form.get("password_new");
			result.put("keystoreName", httpsKeystore);
			result.put("keystorePassword", httpsKeystorePassword);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (OperatorCreationException e) {
			error(e);
		} catch (CertificateException e) {
			error(e);
		} catch (NoSuchProviderException e) {
			error(e);
		} catch (KeyStoreException e) {
			error(e);
		} catch (IOException e) {
			error(e);
		}
		return jsonResult();
	}

	/**
	 * The exception message goes to the user-facing messages, and the full stack trace goes to the
	 * error log.
	 */
	private void error(Exception e) {
		messages.addError(e.getMessage());
		if (log.isErrorEnabled()) {
			log.error("error generating self-signed SSL certificate", e);
		}
	}

	@Override
	protected Config onFormRequested(Map<String, Object> data) {
		// A "type" path attribute equal to "new" marks the first opening of the page.
		boolean isNew = isRequestingNewPasswords(); // first time open page
		Config formDef = initForm(isNew, false);
		return formDef;
	}

	protected Config initForm(boolean isNew, boolean securityCode) {
		Config formDef = new Config("certgen.");
		ConfigSection cs = formDef.newSection(CERTGEN_FORM);
		// Validation of the section stops at its first error.
		cs.setExitValidationAfterFirstError(true);

		// Defaults are alias selfsigned, validity 10 years and key size RSA_2048. subject is
		// required because it becomes both the CN and an alternative name.
		cs.add("alias", "selfsigned").setRequired();
		cs.add("subject").setRequired();
		cs.add("validity", 10);
		cs.add("keySize", RSAKeySize.class, RSAKeySize.RSA_2048);
		cs.add("ou");
		cs.add("org");
		cs.add("country", new ISOCountries());
		cs.add("altSubject").setMultivalue().setOptional();

		// Validity must be from 1 to 10, which bounds the years generate adds to notAfter.
		cs.addValidator(new IntValueValidator("validity", 1, 10));
		// Both password fields default to empty and are optional, so leaving them blank lets
		// SelfSignedCert generate a password. The pair is compared by PasswordChangeValidator,
		// which is why generate writes the generated value into both.
		cs.add("password_new", "").setOptional().setSecret().set("showPasswordStructure", true).setHidden();
		cs.add("password_repeat", "").setOptional().setSecret().setHidden();
		cs.addValidator(new PasswordChangeValidator("password_new", "password_repeat")
				.errorMessage("m:cfg.err.passmatch"));
		
		String certId = (String) getRequest().getAttributes().get("id");
		File certPath = getCertPath(certId);
		// Given the alias field, the .p12 suffix and this id's directory, which matches the
		// alias.p12 name that generate writes there.
		cs.addValidator(new NewFileValidator("alias", ".p12", certPath.getAbsolutePath(), "cfg.err.certfilealreadyexists"));

		formDef.init();

		// Stored values are applied after init, so a form reopened for the same id comes back with
		// the last submitted values.
		restoreValues(formDef);
		return formDef;
	}

	private void restoreValues(Config form) {
		ConfigSection cs = form.getSection(CERTGEN_FORM);
		String certId = (String) getRequest().getAttributes().get("id");
		File storedFile = getStoredValuesFilename(certId);
		try {
			// commons-io throws FileNotFoundException when the file does not exist, which is the
			// normal case before the first submission.
			String stored = FileUtils.readFileToString(storedFile);
			Map<String, Object> storedValues = JsonUtils.parseObjectValue(stored);
			// Any failure while loading is logged only at debug level, and the form keeps the
			// defaults declared in initForm.
			if (storedValues != null) {
				form.set(CERTGEN_FORM, new ConfigValues(form, cs, storedValues), messages);
			}
		} catch (ConfigValueFormatException e) {
			if (log.isDebugEnabled()) {
				log.debug("error setting stored values (" + storedFile.getAbsolutePath() + ")", e);
			}
		} catch (ConfigValueException e) {
			if (log.isDebugEnabled()) {
				log.debug("error setting stored values (" + storedFile.getAbsolutePath() + ")", e);
			}
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				if (e instanceof FileNotFoundException) {
					log.debug("no stored values for certificate '" + certId + "'");
				} else {
					log.debug("error reading stored values (" + storedFile.getAbsolutePath() + ")", e);
				}
			}
		}
	}

	private void storeValues(Config form) {
		ConfigSection cs = form.getSection(CERTGEN_FORM);
		String certId = (String) getRequest().getAttributes().get("id");
		// The section's values are serialized into one JSON object in memory and written to
		// last_vals.json only after the whole object is built.
		StringWriter out = new StringWriter(1000);
		File storedFile = getStoredValuesFilename(certId);
		JsonGenerator gen = null;
		try {
			gen = JsonUtils.createGenerator(out);
			gen.writeStartObject();
			JsonUtils.writeValues(gen, cs.getValues(), false);
			gen.writeEndObject();
			gen.flush();
			FileUtils.writeStringToFile(storedFile, out.toString());
		} catch (IOException e) {
			// FileNotFoundException is logged at debug level and other I/O errors at error level;
			// neither fails the request, since the certificate already exists.
			if (e instanceof FileNotFoundException) {
				if (log.isDebugEnabled()) {
					log.debug("error writing stored values for certificate '" + storedFile.getAbsolutePath() + "'");
				}
			} else {
				log.error("error writing stored values (" + storedFile.getAbsolutePath() + ")", e);
			}
		} catch (GeneralSecurityException e) {
			if (log.isDebugEnabled()) {
				log.debug("error writing stored values (" + storedFile.getAbsolutePath() + ")", e);
			}
		} finally {
			// The generator is closed on every path, including after a failed write, and closing
			// errors are only logged.
			tryClose(gen);
		}
	}

	private void tryClose(JsonGenerator gen) {
		if (gen != null) {
			try {
				gen.close();
			} catch (IOException e) {
				if (log.isDebugEnabled()) {
					log.debug("failed to close json generator!", e);
				}
			}
		}
	}

	private File getStoredValuesFilename(String certId) {
		// Lives in the same per-id directory as the keystore.
		return new File(getCertPath(certId), "last_vals.json");
	}

	private File getCertPath(String certId) {
		// Example: basePath /data/keys with id ../etc resolves to /data/etc, which neither equals
		// /data/keys nor starts with /data/keys/, so IllegalArgumentException is thrown. An id
		// that resolves to the keys directory itself, such as ".", is accepted.
		File certPath = new File(basePath, certId + "/");
		try {
			String base = new File(basePath, "").getCanonicalPath();
			String path = certPath.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (!path.equals(base) && !path.startsWith(prefix)) {
				throw new IllegalArgumentException("invalid certificate id: " + certId);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("invalid certificate id: " + certId, e);
		}
		return certPath;
	}

	private boolean isRequestingNewPasswords() {
		String type = (String) getRequest().getAttributes().get("type");
		return "new".equals(type);
	}

}
