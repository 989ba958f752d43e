/*
 * Certificate builder that first accepts extensions and then produces a signed X509Certificate
 * from a ContentSigner; CertificateAuthorityImpl adds extensions before calling build last.
 */
package cz.drabevex.sso.cert;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.operator.ContentSigner;

public interface CertificateBuilder extends CertificateExtensions {

	X509Certificate build(ContentSigner contentSigner) throws IOException, CertificateException,
			NoSuchProviderException;
}
