/*
 * Drives the CA forms that create a new certificate or renew an existing one. onFormRequested
 * chooses the create or renew form depending on whether the request carries an alias path
 * attribute. onFormReceived then obtains a key pair, taking the existing key on renew and
 * generating a new EC or RSA key on create. It fills a CertificateInfo from the form, has the CA
 * issue a self-signed or CA-signed certificate, and stores the certificate with its private key.
 * Finally it writes an audit record, raises a restart alert after a renewal and returns the alias
 * as JSON.
 */
package cz.drabevex.sso.server.resources.cert;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.crypto.RSAKeySize;
import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.logging.AuditLog;
import cz.drabevex.logging.audit.AuditConfiguration;
import cz.drabevex.logging.audit.CertAuditRecord;
import cz.drabevex.sso.cert.CertificateInfo;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.CertificateUtils;
import cz.drabevex.sso.cert.CertificateWithPrivateKey;
import cz.drabevex.sso.cert.KeyAlgorithm;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.ex.MissingUnlimitedJCEPolicyException;
import cz.drabevex.sso.server.forms.CertificateForm;
import cz.drabevex.sso.server.resources.AbstractFormResource;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.operator.OperatorCreationException;
import org.restlet.representation.Representation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CA forms: create a new certificate (ca/create/{storeId}) or renew an existing one with its
 * key (ca/renew/{storeId}/{alias}). The certificate is self-signed or issued by the CA, as the
 * form says.
 */
public class CertificateFormResource extends AbstractFormResource {

    private static final Logger log = LoggerFactory.getLogger(CertificateFormResource.class);

    /**
     * Path attribute and form field name; the alias comes from the path on renew and from the form
     * on create.
     */
    private static final String ALIAS = "alias";
    /**
     * Form field carrying the CA password, used to unlock CA keys and to sign certificates the CA
     * issues.
     */
    private static final String PASSWORD_CA = "password_ca";

    private final CertificateService certService = locator.getCertificateService();
    private final AuditConfiguration auditConfig = locator.getAuditConfiguration();

    @Override
    protected Config onFormRequested(Map<String, Object> data) throws InvalidParamException {
        String storeId = RequestUtils.getStringAttribute(getRequest(), "storeId", null);
        String alias = RequestUtils.getStringAttribute(getRequest(), ALIAS, null);
        // No alias in the path means the create route, so an empty create form is returned.
        if (StringUtils.isBlank(alias)) {
            return CertificateForm.createCertificateForm();
        }
        // The renew form is prefilled from the stored certificate; an unknown alias throws
        // InvalidParamException from getCertificateInfo.
        return CertificateForm.renewCertificateForm(certService.getCertificateInfo(storeId, alias));
    }

    @Override
    protected Representation onFormReceived(Config config) throws AppException {
        // Relies on the framework handing back the CertificateForm built by onFormRequested.
        CertificateForm form = (CertificateForm) config;
        String storeId = RequestUtils.getStringAttribute(getRequest(), "storeId", null);
        String alias = RequestUtils.getStringAttribute(getRequest(), ALIAS, null);
        // only the renew route carries the alias
        boolean renew = StringUtils.isNotBlank(alias);
        // Read on every submission, though it is used only to unlock a CA key, sign a CA-issued
        // certificate and store a CA certificate.
        char[] caPassword = form.get(PASSWORD_CA).toCharArray();

        try {
            KeyPair keyPair;
            if (renew) {
                // a renewed certificate keeps its key
                CertificateWithPrivateKey existing = certService.isCaCert(storeId, alias)
                        ? certService.getCertificateWithPrivateKey(storeId, alias, caPassword)
                        : certService.getCertificateWithPrivateKey(storeId, alias);
                // The renewed certificate is built on the old key pair, so clients that pinned the
                // public key keep working.
                keyPair = existing.toKeyPair();
            } else {
                // On create the alias comes from the form field, since the path does not carry
                // one.
                alias = form.get(ALIAS);
                if (certService.exists(storeId, alias)) {
                    // An existing alias is refused and the error is attached to the alias field,
                    // so nothing is overwritten.
                    throw new InvalidParamException(Localized.msg("m:err.cert.exists", alias), ALIAS);
                }
                keyPair = generateKeyPair(form);
            }

            // The subject starts as null and is set, with the rest of the certificate details, by
            // form.fill.
            CertificateInfo certInfo = new CertificateInfo(alias, null, keyPair.getPublic());
            form.fill(certInfo);

            X509Certificate cert;
            if (certInfo.isSelfSigned()) {
                // Self-signed: the certificate is signed with its own new or existing key pair.
                cert = certService.getCA().createSelfsignedCertificate(certInfo, keyPair).getCertificate();
            } else {
                // CA-issued: the CA signs with its own key, unlocked by the submitted CA password;
                // the subject's public key comes from certInfo.
                cert = certService.getCA().createCertificate(certInfo, caPassword);
            }

            // the CA key stays locked with the CA password
            if (certService.isCaCert(storeId, alias)) {
                // A CA certificate is stored with its key protected by the CA password; every
                // other certificate uses the store's default protection.
                certService.store(storeId, alias, cert, keyPair.getPrivate(), null, caPassword);
            } else {
                certService.store(storeId, alias, cert, keyPair.getPrivate());
            }

            if (auditConfig.isAuditCertsEnabled()) {
                AuditLog.log(new CertAuditRecord(getRequestIP(), getRequestUser().getDn(),
                        renew ? CertAuditRecord.Action.RENEWED : CertAuditRecord.Action.ISSUED, alias,
                        renew ? "renewed certificate" : "issued certificate"));
            }
            if (renew) {
                // Only a renewal can replace a certificate already in use, so only then is a
                // restart alert checked for.
                CertificateResourceUtils.alertIfRestartIsNeeded(alias, locator.getConfig(), locator.getApplication().getAlertService().getStartupMessages());
            }
            // The alias goes into the JSON result, which matters on create where the client picked
            // it in the form.
            result.put(ALIAS, alias);
        } catch (UnrecoverableKeyException e) {
            // A wrong CA password while unlocking a key or signing is reported on the CA password
            // field instead of as a general failure.
            throw new InvalidParamException("Invalid password!", PASSWORD_CA);
        } catch (NoSuchAlgorithmException e) {
            throw new MissingUnlimitedJCEPolicyException(e);
        } catch (GeneralSecurityException | IOException | OperatorCreationException e) {
            // Any other crypto or I/O failure is logged with the alias and rethrown as an
            // AppException carrying the cause's message.
            log.error("Failed to create certificate '" + alias + "'!", e);
            throw new AppException("Failed to create certificate (" + e.getMessage() + ")!", e);
        }
        return jsonResult();
    }

    private KeyPair generateKeyPair(CertificateForm form) throws GeneralSecurityException {
        // An EC key ignores the key size field; any other key type gets an RSA key of the size
        // chosen in the form.
        if (form.getEnum("keyType", KeyAlgorithm.class) == KeyAlgorithm.EC) {
            return CertificateUtils.generateECKeyPair();
        }
        return CertificateUtils.generateRSAKeyPair(form.getEnum("keySize", RSAKeySize.class).getSize());
    }
}
