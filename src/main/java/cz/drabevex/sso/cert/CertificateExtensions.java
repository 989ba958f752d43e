/*
 * Minimal interface for adding one X.509 extension by object identifier, criticality flag and
 * encoded value, shared by the certificate builders.
 */
package cz.drabevex.sso.cert;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.CertIOException;

public interface CertificateExtensions {
	void addExtension(ASN1ObjectIdentifier x509Extension, boolean isCritical, ASN1Encodable value) throws CertIOException, IOException;
}
