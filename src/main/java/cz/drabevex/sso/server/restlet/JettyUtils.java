/*
 * Builds a certificate-service-backed SSL context factory for a JettyServer and stores it in the
 * server's Restlet context. It first appends parameters that disable TLSv1, TLSv1.1 and a fixed
 * list of cipher suites to the context parameters, then initializes the factory from those
 * parameters. Finally it puts the factory in the context attributes under the name
 * "sslContextFactory".
 */
package cz.drabevex.sso.server.restlet;

import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.CertificateServiceSslContextFactory;
import cz.drabevex.sso.ex.InvalidParamException;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.restlet.data.Parameter;
import org.restlet.engine.ssl.SslContextFactory;
import org.restlet.util.Series;

public final class JettyUtils
{
    private JettyUtils() {
    }

    public static void configureSsl(JettyServer jettyServer, CertificateService certService, String storeId, String alias) throws
            InvalidParamException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {

        CertificateServiceSslContextFactory factory = new CertificateServiceSslContextFactory(certService, storeId, alias);
        Series<Parameter> params = jettyServer.getContext().getParameters();
        // Series.add appends rather than replaces, so both values stay under the one name
        // "disabledProtocols". A second call on the same server appends the same entries again.
        params.add("disabledProtocols", "TLSv1");
        params.add("disabledProtocols", "TLSv1.1");
        // Each name is added as its own "disabledCipherSuites" entry and is matched by its exact
        // suite name; suites not named here are not excluded by this method.
        String[] disableCiphers = new String[]{
                "TLS_RSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_RSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_RSA_WITH_AES_256_CBC_SHA256",
                "TLS_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
                "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256"
        };

        for (String cipher: disableCiphers)
            params.add("disabledCipherSuites", cipher);

        ((SslContextFactory) factory).init(params);
        // put replaces any factory already stored under this attribute name in the same context.
        jettyServer.getContext().getAttributes().put("sslContextFactory", factory);
    }
}
