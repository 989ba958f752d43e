/*
 * Adapts a Bouncy Castle X509v3CertificateBuilder to the CertificateBuilder interface. It filters
 * extensions by OID so that each one reaches the wrapped builder at most once for the life of this
 * instance. It then signs the certificate and converts the result into a JCA X509Certificate.
 */
package cz.drabevex.sso.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulation of the X509v3CertificateBuilder
 */
public class WrappedX509v3CertificateBuilder implements CertificateBuilder
{

	private static final Logger log = LoggerFactory.getLogger(WrappedX509v3CertificateBuilder.class);

	private final X509v3CertificateBuilder wrapped;
	/**
	 * Holds the dotted OID strings already passed to the wrapped builder, so the first
	 * addExtension call for an OID decides that extension's criticality and value.
	 */
	private final Set<String> addedExtensions = new HashSet<String>(9);

	public WrappedX509v3CertificateBuilder(X509v3CertificateBuilder wrapped)
	{
		this.wrapped = wrapped;
	}

	@Override
	public void addExtension(ASN1ObjectIdentifier oid, boolean isCritical, ASN1Encodable value) throws CertIOException
	{
		String id = oid.getId();
		if (addedExtensions.contains(id))
		{
			// each extension is added only once, later duplicates are skipped
			log.debug("certificate extension " + id + " already added - skip");
			return;
		}
		else
		{
			log.debug("adding " + id + " certificate extension");
			// The OID is recorded before delegating, so if the wrapped call throws CertIOException
			// the OID still counts as added and a later call with the same OID is skipped.
			addedExtensions.add(id);
		}
		wrapped.addExtension(oid, isCritical, value);

	}

	@Override
	public X509Certificate build(ContentSigner contentSigner) throws IOException, CertificateException, NoSuchProviderException
	{
		X509CertificateHolder holder = wrapped.build(contentSigner);
		InputStream is = new ByteArrayInputStream(holder.getEncoded());
		// Parses the signed DER encoding through the Bouncy Castle JCA provider, which throws
		// NoSuchProviderException if "BC" is not registered.
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
		return (X509Certificate) cf.generateCertificate(is);
	}

}
