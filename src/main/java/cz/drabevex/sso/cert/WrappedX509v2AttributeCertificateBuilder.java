/*
 * Adapts a Bouncy Castle X509v2AttributeCertificateBuilder to the CertificateBuilder interface.
 * Extensions pass straight through with no duplicate check, and build signs the certificate and
 * turns its encoding into a java.security.cert.X509Certificate.
 */
package cz.drabevex.sso.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.operator.ContentSigner;

/**
 * Encapsulation of the {@link X509v2AttributeCertificateBuilder}
 */
public class WrappedX509v2AttributeCertificateBuilder implements CertificateBuilder
{

	private final X509v2AttributeCertificateBuilder wrapped;

	public WrappedX509v2AttributeCertificateBuilder(X509v2AttributeCertificateBuilder wrapped)
	{
		this.wrapped = wrapped;
	}

	@Override
	public void addExtension(ASN1ObjectIdentifier oid, boolean isCritical, ASN1Encodable value) throws CertIOException
	{
		wrapped.addExtension(oid, isCritical, value);
	}

	@Override
	public X509Certificate build(ContentSigner contentSigner) throws IOException, CertificateException, NoSuchProviderException
	{
		// The content signer fixes the signature algorithm and key. The returned holder carries
		// the signed certificate, and its encoded bytes are then handed to a JCA certificate
		// factory.
		X509AttributeCertificateHolder holder = wrapped.build(contentSigner);
		InputStream is = new ByteArrayInputStream(holder.getEncoded());
		// Asking for the "BC" provider by name throws NoSuchProviderException unless Bouncy Castle
		// is registered with the JCA.
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
		return (X509Certificate) cf.generateCertificate(is);
	}

}
