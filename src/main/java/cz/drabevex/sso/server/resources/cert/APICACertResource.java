/*
 * Serves the CA-store certificate whose alias comes from the "apiCertificate" configuration entry,
 * in DER form as "apicert.cer", by reusing the inherited extraction and naming.
 */
package cz.drabevex.sso.server.resources.cert;

import cz.drabevex.libs.config.Config;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.cms.CMSException;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;

/**
 * Resource for exporting the configured API certificate from the CA store
 */
public class APICACertResource extends CertificateDownloadResource {

    private final Config config = KeyShieldServiceLocator.getInstance().getConfig();

    /**
     * Overrides the inherited GET so that path attributes and the format query parameter play no
     * part in the result.
     */
    @Override
    @Get
    public Representation getCert() throws CertificateEncodingException, InvalidParamException, CMSException, IOException {
        String alias = config.get("apiCertificate");
        return extractCertificate("ca", alias, "der", "apicert.cer");
    }
}
