/*
 * Produces a certificate signing request for the certificate named by the store id and alias in
 * the request path. onFormRequested returns the form definition built by initForm. processForm
 * parses the submitted URL-encoded body against that same definition, then createCSR loads the
 * certificate and private key and streams the CSR as a file download. initForm makes the CA
 * password required only for CA certificates, which is the case where createCSR uses it to unlock
 * the key.
 */
package cz.drabevex.sso.server.resources.cert;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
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
 * Resource for creating CSR certificate request.
 */
public class CertificateCreateCSRResource extends AbstractFormResource {

	/**
	 * Field keys shared by initForm, which defines the fields, and processForm, which reads the
	 * submitted values.
	 */
	private static final String FILENAME = "csrFilename";
	private static final String CA_PASSWORD = "password_ca";

	private static final Logger log = LoggerFactory.getLogger(CertificateCreateCSRResource.class);

	/**
	 * Resolved once per resource instance from the service locator.
	 */
	private final CertificateService certService = locator.getCertificateService();

	@Override
	protected Representation onFormReceived(Config form) {
		// return empty configuration
		return jsonResult();
	}

	@Put
	@Post
	public Representation processForm(Representation entity) throws ConfigValueFormatException, ConfigValueException {
		// Inserting JSON at index 0 puts it ahead of every media type the client sent, so content
		// negotiation for this response favours JSON.
		getClientInfo().getAcceptedMediaTypes().add(0, new Preference<>(MediaType.APPLICATION_JSON));

		// Path attributes arrive URL-encoded, so they are decoded before the service lookup, as
		// initForm also does.
		String storeId = Reference.decode(this.getAttribute("storeId"));
		String alias = Reference.decode(this.getAttribute("alias"));

		Form wwwForm = new Form(entity);
		Config form = toConfig(wwwForm);

		String fileName = form.get(FILENAME);
		// The CA password is a required field only when the alias is a root CA certificate,
		// the only case in which createCSR uses it.
		String caPassword = form.get(CA_PASSWORD);

		return createCSR(storeId, alias, fileName, caPassword);
	}

	/**
	 * Reuses initForm, so parsing sees the same field names and required or secret flags that the
	 * form offered.
	 */
	private Config toConfig(Form wwwForm) throws ConfigValueFormatException, ConfigValueException {
		// generate plain form without values
		Config form = initForm();
		// get values from www form
		return CertificateResourceUtils.webFormtoConfig(wwwForm, form);
	}

	private Representation createCSR(String storeId, String alias, String fileName, String ca_password) {
		try {
			CertificateWithPrivateKey certWithKey;
			// A CA key is unlocked with the submitted password; any other key is read without one.
			if (certService.isCaCert(storeId, alias)) {
				certWithKey = certService.getCertificateWithPrivateKey(storeId, alias, ca_password.toCharArray());
			} else {
				certWithKey = certService.getCertificateWithPrivateKey(storeId, alias);
			}

			// prepare outgoing download file
			OutputRepresentation rep = new OutputRepresentation(MediaType.APPLICATION_OCTET_STREAM) {
				// Runs when the response body is written, after createCSR has returned, so CSR
				// generation happens at that point.
				@Override
				public void write(OutputStream out) throws IOException {
					try {
						CertificateUtils.writeCSR(out, certWithKey);
					} catch (OperatorCreationException e) {
						// write may only throw IOException, so the signing failure is rethrown as
						// an unchecked application exception.
						throw new AppRuntimeException(e.getLocalizedMessage(), e.getMessage(), e);
					}
				}
			};

			// An attachment disposition makes the client save the body under the submitted name
			// rather than display it.
			Disposition disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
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
			// A missing algorithm is reported as the unlimited-strength JCE policy being absent.
			throw new MissingUnlimitedJCEPolicyException(e);
		}
	}

	/**
	 * The passed data is ignored; the form always starts from the certificate's defaults.
	 */
	@Override
	protected Config onFormRequested(Map<String, Object> data) {
		return initForm();
	}

	/**
	 * Create configuration for certificate create CSR request form
	 *
	 * @return configuration for form
	 */
	protected Config initForm() {
		Config formDef = new Config("ca.cert.");
		ConfigSection cs = formDef.newSection("create-csr-form");

		String storeId = Reference.decode(this.getAttribute("storeId"));
		String alias = Reference.decode(this.getAttribute("alias"));

		CertificateInfo certInfo;
		try {
			certInfo = certService.getCertificateInfo(storeId, alias);
		} catch (InvalidParamException e) {
			throw new AppRuntimeException(e);
		}
		// Validation stops at the first failing field.
		cs.setExitValidationAfterFirstError(true);

		// The default file name is the certificate alias plus an extension, for example alias
		// "server" gives "server.csr".
		cs.add(FILENAME, certInfo.getAlias() + ".csr").setRequired();
		// Starts empty and is marked secret; whether it is required is decided by the CA check
		// below.
		ConfigValue caPassword = cs.add(CA_PASSWORD, "").setSecret();
		if (certService.isCaCert(storeId, alias)) {
			caPassword.setRequired();
		}

		formDef.init();
		return formDef;
	}
}
