/*
 * Renders and processes a form that changes the password of a root CA certificate, identified by
 * the storeId and alias request attributes. Requesting the form goes through initForm, which
 * refuses aliases that are not root CA certificates. Submitting it passes the current and new
 * passwords to the certificate service and, when certificate auditing is enabled, records a CHPASS
 * audit entry. Checked AppExceptions are rethrown unchecked.
 */
package cz.drabevex.sso.server.resources.cert;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.PasswordChangeValidator;
import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.logging.audit.CertAuditRecord;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.AppRuntimeException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.server.resources.AbstractFormResource;

import java.util.Map;

import org.restlet.representation.Representation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource for changing the password of a selected root CA certificate.
 */
public class CertificateChpassResource extends AbstractFormResource {

	private static final Logger log = LoggerFactory.getLogger(CertificateChpassResource.class);

	private static final String PASSWORD_CA = "password_ca";
	private static final String PASSWORD_NEW = "password_new";
	private static final String PASSWORD_REPEAT = "password_repeat";

	private final CertificateService certService = locator.getCertificateService();

	private final AuditConfiguration auditConfig = locator.getAuditConfiguration();

	@Override
	protected Representation onFormReceived(Config form) {
		String storeId = RequestUtils.getStringAttribute(getRequest(), "storeId", null);
		String alias = RequestUtils.getStringAttribute(getRequest(), "alias", null);

		// The repeat field is not read here; whether it matches the new password is left to the
		// PasswordChangeValidator set up in initForm.
		char[] password_ca = form.get(PASSWORD_CA).toCharArray();
		char[] password_new = form.get(PASSWORD_NEW).toCharArray();

		try {
			certService.chpass(storeId, alias, password_ca, password_new);
			// The audit record is written only after chpass returns, so a failed change leaves no
			// audit entry.
			if (auditConfig.isAuditCertsEnabled()) {
				AuditLog.log(new CertAuditRecord(getRequestIP(), getRequestUser().getDn(), CertAuditRecord.Action.CHPASS, alias, "changed password"));
			}
		} catch (AppException e) {
			throw new AppRuntimeException(e);
		}

		return jsonResult();
	}

	@Override
	protected Config onFormRequested(Map<String, Object> data) {
		return initForm();
	}

	protected Config initForm() {
		Config formDef = new Config("ca.cert.");

		String storeId = RequestUtils.getStringAttribute(getRequest(), "storeId", null);
		String alias = RequestUtils.getStringAttribute(getRequest(), "alias", null);

		// The CA check runs before any field is defined, so a form request for a non-CA alias
		// fails with an InvalidParamException on "alias" instead of returning a form.
		if (!certService.isCaCert(storeId, alias)) {
			throw new AppRuntimeException(new InvalidParamException("Not a root CA certificate!", "alias"));
		}

		ConfigSection cs = formDef.newSection("chpass-cer-form");
		cs.setExitValidationAfterFirstError(true);

		cs.add(PASSWORD_CA, "").setRequired().setSecret();
		cs.add(PASSWORD_NEW, "").setRequired().set("showPasswordStructure", true).setSecret();
		cs.add(PASSWORD_REPEAT, "").setRequired().setSecret();

		cs.addValidator(new PasswordChangeValidator(PASSWORD_NEW, PASSWORD_REPEAT));
		formDef.init();
		return formDef;
	}
}
