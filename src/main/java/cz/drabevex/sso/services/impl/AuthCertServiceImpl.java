package cz.drabevex.sso.services.impl;

import cz.drabevex.sso.cert.CertificateAuthority;
import cz.drabevex.sso.cert.CertificateInfo;
import cz.drabevex.sso.cert.SubjectAlternativeName;
import cz.drabevex.sso.cert.SubjectAlternativeName.SubjectType;
import cz.drabevex.sso.ex.AppRuntimeException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.AuthCertService;
import cz.drabevex.sso.services.UserInfo;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Issues the short-lived certificates that tell who a user is, signed by the API CA: by IP address
 * ({@link #generateCert}), as an attribute certificate, and the user authentication certificate that
 * the SAML and OIDC logins accept (connector and user id in otherName alternative names, see
 * {@link AuthCertInfo}).
 */
public class AuthCertServiceImpl implements AuthCertService {

	private final CertificateAuthority ca;
	private final char[] caPassword;
	private final int validitySeconds;
	private final int notBeforeSkewSeconds;

	public AuthCertServiceImpl(CertificateAuthority ca, char[] caPassword, int validitySeconds, int notBeforeSkewSeconds) {
		this.ca = ca;
		this.caPassword = caPassword;
		this.validitySeconds = validitySeconds;
		this.notBeforeSkewSeconds = notBeforeSkewSeconds;
	}

	/**
	 * The certificates only assert an identity and their key is never used, so they carry the CA's
	 * own public key (CertificateAuthorityImpl leaves out the subject key identifier for those).
	 */
	private CertificateInfo userCertInfo(String subject) throws InvalidParamException {
		long now = System.currentTimeMillis();
		return new CertificateInfo(null, subject, ca.getCertificate().getPublicKey())
				.setValidity(new Date(now - notBeforeSkewSeconds * 1000L), new Date(now + validitySeconds * 1000L))
				.setKSAPIKeyUsage();
	}

	/**
	 * The user by IP: subject from the user's DN, the IP address and the x-cert-userid attributes as
	 * alternative names (e-mail, directory name, DNS name), as the X_CERT_USERID modes read them.
	 */
	private CertificateInfo ipCertInfo(UserInfo uinfo) throws InvalidParamException {
		CertificateInfo info = userCertInfo(uinfo.getAuthCertSubject());
		info.addAltName(new SubjectAlternativeName(SubjectType.IP, uinfo.getIpAddress()));
		SubjectType[] types = { SubjectType.EMAIL, SubjectType.DS, SubjectType.DNS };
		for (int i = 0; i < X_CERT_ATTRIBUTES.length; i++) {
			String value = uinfo.getAttribute(X_CERT_ATTRIBUTES[i]);
			if (StringUtils.isNotBlank(value)) {
				info.addAltName(new SubjectAlternativeName(types[i], value));
			}
		}
		return info;
	}

	@Override
	public byte[] generateCert(UserInfo uinfo) {
		try {
			return ca.createCertificate(ipCertInfo(uinfo), caPassword).getEncoded();
		} catch (Exception e) {
			throw new AppRuntimeException("failed to generate user certificate for " + uinfo.getFDN(), e);
		}
	}

	@Override
	public byte[] generateAttributeCert(UserInfo uinfo) {
		try {
			return ca.createAttributeCertificate(ipCertInfo(uinfo), caPassword).getEncoded();
		} catch (Exception e) {
			throw new AppRuntimeException("failed to generate user attribute certificate for " + uinfo.getFDN(), e);
		}
	}

	@Override
	public byte[] generateUserAuthCert(UserInfo uinfo, String cn) {
		try {
			CertificateInfo info = userCertInfo("CN=" + cn);
			info.addAltName(new SubjectAlternativeName(SubjectType.OTHER, AuthCertInfo.DS_OID_UID, uinfo.getConnectorID()));
			info.addAltName(new SubjectAlternativeName(SubjectType.OTHER, AuthCertInfo.DS_OID_CN, uinfo.getScreenName()));
			return ca.createCertificate(info, caPassword).getEncoded();
		} catch (Exception e) {
			throw new AppRuntimeException("failed to generate user authentication certificate for " + uinfo.getFDN(), e);
		}
	}

	@Override
	public X509Certificate getCACertificate() throws InvalidParamException {
		return ca.getCertificate();
	}
}
