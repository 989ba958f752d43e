/*
 * Adapts a BouncyCastle ExtensionsGenerator to the CertificateExtensions interface, forwarding
 * each addExtension call unchanged, so extensions accumulate in the generator the caller passed in
 * and can be built from it afterwards.
 */
package cz.drabevex.sso.cert;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;

/**
 * X.509 extensions generator wrapping the BouncyCastle extensions generator.
 */
public class WrappedExtensionGenerator implements CertificateExtensions  {

    private final ExtensionsGenerator wrapped;
    
    public WrappedExtensionGenerator(ExtensionsGenerator wrapped) {
        this.wrapped = wrapped;
    }
    
    @Override
    public void addExtension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) throws IOException {            
        wrapped.addExtension(oid, critical, value);
    }
}
