/*
 * Offers a form for exporting a stored certificate's private key, and on PUT or POST returns the
 * key as a password-protected PEM download. initForm builds the form definition from the storeId
 * and alias path attributes and adds a CA password field only when the certificate is a CA
 * certificate. processForm turns the submitted web form into a Config against that same definition
 * and hands the values to exportPrivateKey. The key is loaded while the response is built, but it
 * is encrypted and the audit record is written only when Restlet streams the body.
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
import java.util.Map;

import org.bouncycastle.operator.OperatorCreationException;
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
 * Resource for exporting the private key of a certificate as password protected PEM (PKCS#8).
 */
public class CertificateExportPrivateKeyResource extends AbstractFormResource {

	/**
	 * Form field names shared by initForm, which defines the fields, and processForm, which reads
	 * them back.
	 */
	private static final String FILENAME = "keyFilename";
	private static final String KEY_PASSWORD = "keyPassword";
	private static final String REPEAT_PASSWORD = "repeatPassword";
	/**
	 * Present in the form only for CA certificates, and read only on the CA branch of
	 * exportPrivateKey.
	 */
	private static final String PASSWORD_CA = "password_ca";

	private static final Logger log = LoggerFactory.getLogger(CertificateExportPrivateKeyResource.class);

	private final CertificateService certService = locator.getCertificateService();

	final AuditConfiguration auditConfig = locator.getAuditConfiguration();

	/**
	 * A submission that reaches the generic form path only gets an empty JSON result; the export
	 * itself goes through processForm.
	 */
	@Override
	protected Representation onFormReceived(Config form) {
		// return empty configuration
		return jsonResult();
	}

	@Put
	@Post
	public Representation processForm(Representation entity) throws ConfigValueFormatException, ConfigValueException {
		// Puts JSON first among the client's accepted media types for this request, so Restlet's
		// content negotiation prefers a JSON representation over the browser's own preferences.
		getClientInfo().getAcceptedMediaTypes().add(0, new Preference<>(MediaType.APPLICATION_JSON));

		// Path attributes arrive URL-encoded and are decoded the same way in initForm, so both see
		// the same store and alias.
		String storeId = Reference.decode(this.getAttribute("storeId"));
		String alias = Reference.decode(this.getAttribute("alias"));

		// The definition is rebuilt from initForm for each request, so the submitted values are
		// matched against fields that fit this certificate, including the CA password field only
		// for a CA.
		Config form = CertificateResourceUtils.webFormtoConfig(new Form(entity), initForm());

		return exportPrivateKey(storeId, alias, form.get(FILENAME), form.get(KEY_PASSWORD), form.get(PASSWORD_CA));
	}

	/**
	 * The key is loaded before the response is built, so an unknown alias or a wrong CA password
	 * fails as a normal error. The PEM is produced only while the body is streamed.
	 */
	private Representation exportPrivateKey(String storeId, String alias, String fileName, String password, String password_ca) {
		try {
			CertificateWithPrivateKey certWithKey;
			// A CA certificate's key can only be read with the CA password, so that branch passes
			// the submitted password_ca; other keys are read without it.
			if (certService.isCaCert(storeId, alias)) {
				certWithKey = certService.getCertificateWithPrivateKey(storeId, alias, password_ca.toCharArray());
			} else {
				certWithKey = certService.getCertificateWithPrivateKey(storeId, alias);
			}

			// An anonymous OutputRepresentation whose write runs only when the body is sent, so
			// nothing is encrypted or audited unless the download actually starts.
			OutputRepresentation rep = new OutputRepresentation(MediaType.APPLICATION_OCTET_STREAM) {
				@Override
				public void write(OutputStream out) throws IOException {
					// Auditing sits inside write, so the export is logged at the moment the key
					// leaves the server rather than when the response object is created.
					if (auditConfig.isAuditCertsEnabled()) {
						AuditLog.log(new CertAuditRecord(getRequestIP(), getRequestUser().getDn(),
								CertAuditRecord.Action.EXPORTED_PRIVATE, alias, "exported private key"));
					}
					try {
						// Writes the private key to the response stream as PEM encrypted with the
						// key password from the form.
						CertificateUtils.writePrivateKey(out, certWithKey.getPrivateKey(), password.toCharArray());
					} catch (OperatorCreationException e) {
						// write may only throw IOException, so the BouncyCastle operator error is
						// wrapped in an unchecked AppRuntimeException.
						throw new AppRuntimeException(e.getLocalizedMessage(), e.getMessage(), e);
					}
				}
			};

			// Marks the response as an attachment under the form's file name, which defaults to
			// the alias plus ".key".
			Disposition disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
			disposition.setFilename(fileName);

			// create hidden cookie to inform download manager that file is downloaded
			CookieSetting cS = new CookieSetting(0, "fileDownload", "true", "/", "");
			// The cookie goes on the response before the body streams, so the browser receives it
			// with the download headers.
			this.getResponse().getCookieSettings().add(cS);

			rep.setDisposition(disposition);
			return rep;
		} catch (UnrecoverableKeyException | InvalidParamException | KeyStoreException e) {
			throw new AppRuntimeException(e.getLocalizedMessage(), e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			// A missing algorithm is reported as the JCE unlimited strength policy not being
			// installed.
			throw new MissingUnlimitedJCEPolicyException(e);
		}
	}

	@Override
	protected Config onFormRequested(Map<String, Object> data) {
		return initForm();
	}

	/**
	 * Create configuration for the private key export form
	 *
	 * @return configuration for form
	 */
	protected Config initForm() {
		// One Config with a single section; callers get it already initialized.
		Config formDef = new Config("ca.cert.");
		ConfigSection cs = formDef.newSection("export-privkey-form");

		String storeId = Reference.decode(this.getAttribute("storeId"));
		String alias = Reference.decode(this.getAttribute("alias"));

		CertificateInfo certInfo;
		try {
			// An unknown store or alias fails here, as an unchecked AppRuntimeException, before
			// any field is built.
			certInfo = certService.getCertificateInfo(storeId, alias);
		} catch (InvalidParamException e) {
			throw new AppRuntimeException(e);
		}
		// Validation stops at the first failing rule, so the user sees one error at a time.
		cs.setExitValidationAfterFirstError(true);

		// Default file name from the alias; for example, alias "web" gives "web.key".
		cs.add(FILENAME, certInfo.getAlias() + ".key").setRequired();
		// Marked secret so the value is treated as a password; the showPasswordStructure flag
		// travels with the field definition.
		cs.add(KEY_PASSWORD, "").setRequired().setSecret().set("showPasswordStructure", true);
		cs.add(REPEAT_PASSWORD, "").setRequired().setSecret();

		// Same CA test as in exportPrivateKey, so the field exists exactly when that method reads
		// it.
		if (certService.isCaCert(storeId, alias)) {
			cs.add(PASSWORD_CA, "").setRequired().setSecret();
		}

		// The key password and its repeat must match, and the key password must be 5 to 200
		// characters long.
		cs.addValidator(new PasswordChangeValidator(KEY_PASSWORD, REPEAT_PASSWORD));
		cs.addValidator(new StringLengthValidator(KEY_PASSWORD, 5, 200));

		// Called only after every field and validator has been added to the section.
		formDef.init();
		return formDef;
	}
}
