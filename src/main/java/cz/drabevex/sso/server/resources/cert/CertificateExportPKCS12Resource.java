/*
 * Offers a form for exporting a certificate and its private key as a password-protected PKCS#12
 * file, and returns that file as a download. initForm defines the file name, the export password
 * and its repeat, an include-chain flag and, for root CA certificates only, the CA password.
 * processForm rebuilds this definition, merges the posted values and calls exportPKCS12. The key
 * is loaded before the response is built, while the PKCS#12 bytes and the audit record are
 * produced when Restlet writes the body.
 */
package cz.drabevex.sso.server.resources.cert;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.PasswordChangeValidator;
import cz.drabevex.libs.config.StringLengthValidator;
import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.logging.audit.CertAuditRecord;
import cz.drabevex.sso.cert.CertificateInfo;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.CertificateUtils;
import cz.drabevex.sso.cert.CertificateWithPrivateKey;
import cz.drabevex.sso.ex.AppRuntimeException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.ex.MissingUnlimitedJCEPolicyException;
import cz.drabevex.sso.server.resources.AbstractFormResource;

import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.restlet.data.CookieSetting;
import org.restlet.data.Disposition;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Preference;
import org.restlet.data.Reference;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource for exporting certificate in PKCS#12 (pfx format).
 */
public class CertificateExportPKCS12Resource extends AbstractFormResource {

	private static final String FILENAME = "pkcs12Filename";
	private static final String PKCS12_PASSWORD = "pkcs12Password";
	private static final String REPEAT_PASSWORD = "repeatPassword";
	private static final String INCLUDE_CHAIN = "includeChain";
	private static final String PASSWORD_CA = "password_ca";

	private static final Logger log = LoggerFactory.getLogger(CertificateExportPKCS12Resource.class);

	private final CertificateService certService = locator.getCertificateService();

	/**
	 * Package-private, unlike certService; it is read from inside the anonymous representation in
	 * exportPKCS12.
	 */
	final AuditConfiguration auditConfig = locator.getAuditConfiguration();

	@Override
	protected Representation onFormReceived(Config form) {
		// return empty configuration
		return jsonResult();
	}

	@Put
	@Post
	public Representation processForm(Representation entity) throws ConfigValueFormatException, ConfigValueException {
		getClientInfo().getAcceptedMediaTypes().add(0, new Preference<>(MediaType.APPLICATION_JSON));

		String storeId = Reference.decode(this.getAttribute("storeId"));
		String alias = Reference.decode(this.getAttribute("alias"));

		Form wwwForm = new Form(entity);
		Config form = toConfig(wwwForm);

		String fileName = form.get(FILENAME);
		String pkcs12Password = form.get(PKCS12_PASSWORD);
		// Boolean.parseBoolean yields true only for "true", ignoring case, so a missing or any
		// other value leaves the chain out.
		boolean includeChain = Boolean.parseBoolean(form.get(INCLUDE_CHAIN));
		// A non-CA certificate's form has no CA password field, and getCertWithKey ignores this
		// value for such certificates.
		String password_ca = form.get(PASSWORD_CA);

		return exportPKCS12(storeId, alias, fileName, pkcs12Password, includeChain, password_ca);
	}

	private Config toConfig(Form wwwForm) throws ConfigValueFormatException, ConfigValueException {
		// generate plain form without values
		Config form = initForm();
		// get values from www form
		return CertificateResourceUtils.webFormtoConfig(wwwForm, form);
	}

	private Representation exportPKCS12(String storeId, String alias, String fileName, String password, boolean includeChain, String password_ca) {
		try {
			// Loading the key here means that a wrong CA password or a missing entry fails the
			// request before any download headers or cookie are set.
			CertificateWithPrivateKey certWithKey = getCertWithKey(storeId, alias, password_ca);

			// prepare outgoing download file
			OutputRepresentation rep = new OutputRepresentation(MediaType.APPLICATION_OCTET_STREAM) {
				@Override
				public void write(OutputStream out) throws IOException {

					// The export is audited when the body is streamed and before writePKCS12 runs,
					// so an entry is recorded even if writing then fails.
					if (auditConfig.isAuditCertsEnabled()) {
						AuditLog.log(new CertAuditRecord(getRequestIP(), getRequestUser().getDn(),
								CertAuditRecord.Action.EXPORTED_PRIVATE, alias, "exported PKCS#12"));
					}

					try {
						// With includeChain, the whole stored chain goes into the file; otherwise
						// a one-element array holds only the certificate.
						if (includeChain) {
							CertificateUtils.writePKCS12(out, alias, password, certWithKey.getPrivateKey(),
									certWithKey.getChain());
						} else {
							CertificateUtils.writePKCS12(out, alias, password, certWithKey.getPrivateKey(),
									new X509Certificate[]{certWithKey.getCertificate()});
						}
					} catch (KeyStoreException | CertificateException e) {
						throw new AppRuntimeException(e.getLocalizedMessage(), e.getMessage(), e);
					} catch (NoSuchAlgorithmException e) {
						throw new MissingUnlimitedJCEPolicyException(e);
					}
				}
			};

			Disposition disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
			// The attachment name is the file name entered in the form, which defaults to the
			// alias plus ".p12".
			disposition.setFilename(fileName);

			// create hidden cookie to inform download manager that file is downloaded
			CookieSetting cS = new CookieSetting(0, "fileDownload", "true", "/", "");
			this.getResponse().getCookieSettings().add(cS);

			rep.setDisposition(disposition);

			return rep;

		} catch (UnrecoverableKeyException | InvalidParamException |
				KeyStoreException e) {
			throw new AppRuntimeException(e.getLocalizedMessage(), e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new MissingUnlimitedJCEPolicyException(e);
		}
	}

	private CertificateWithPrivateKey getCertWithKey(String storeId, String alias, String password_ca)
			throws InvalidParamException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
		CertificateWithPrivateKey certWithKey;
		// Root CA keys are opened with the submitted CA password; any other key is loaded without
		// a password.
		if (certService.isCaCert(storeId, alias)) {
			certWithKey = certService.getCertificateWithPrivateKey(storeId, alias, password_ca.toCharArray());
		} else {
			certWithKey = certService.getCertificateWithPrivateKey(storeId, alias);
		}
		return certWithKey;
	}

	@Override
	protected Config onFormRequested(Map<String, Object> data) {
		return initForm();
	}

	/**
	 * Create configuration for certificate export PKCS#12 (pfx) request form
	 *
	 * @return configuration for form
	 */
	protected Config initForm() {
		Config formDef = new Config("ca.cert.");
		ConfigSection cs = formDef.newSection("export-pkcs12-form");

		String storeId = Reference.decode(this.getAttribute("storeId"));
		String alias = Reference.decode(this.getAttribute("alias"));

		CertificateInfo certInfo;
		try {
			certInfo = certService.getCertificateInfo(storeId, alias);
		} catch (InvalidParamException e) {
			throw new AppRuntimeException(e);
		}
		cs.setExitValidationAfterFirstError(true);

		cs.add(FILENAME, certInfo.getAlias() + ".p12").setRequired();
		cs.add(PKCS12_PASSWORD, "").setRequired().setSecret().set("showPasswordStructure", true);
		cs.add(REPEAT_PASSWORD, "").setRequired().setSecret();
		cs.add(INCLUDE_CHAIN, true);

		// The CA password field exists only for root CA certificates, matching the branch in
		// getCertWithKey.
		if (certService.isCaCert(storeId, alias)) {
			cs.add(PASSWORD_CA, "").setRequired().setSecret();
		}

		// PasswordChangeValidator checks the export password against its repeat field, and the
		// length validator is given bounds 5 and 200 for the export password; because
		// exit-after-first-error is set, validation stops at the first failure.
		cs.addValidator(new PasswordChangeValidator(PKCS12_PASSWORD, REPEAT_PASSWORD));
		cs.addValidator(new StringLengthValidator(PKCS12_PASSWORD, 5, 200));

		formDef.init();
		return formDef;
	}
}
