package cz.drabevex.sso.cert;

import cz.drabevex.sso.ex.InvalidParamException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.restlet.engine.ssl.DefaultSslContextFactory;

/**
 * SSL context factory serving the certificate and key of one certificate service entry. The
 * parameters given to init (protocols, cipher suites, ...) apply as for the default factory.
 */
public class CertificateServiceSslContextFactory extends DefaultSslContextFactory {

    private static final char[] KEY_PASSWORD = "notneeded".toCharArray();

    private final CertificateWithPrivateKey certWithKey;

    /**
     * The entry is loaded here, so a missing alias or an unreadable key fails at configuration
     * time.
     */
    public CertificateServiceSslContextFactory(CertificateService certService, String storeId, String alias)
            throws InvalidParamException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        this.certWithKey = certService.getCertificateWithPrivateKey(storeId, alias);
    }

    @Override
    public SSLContext createSslContext() throws Exception {
        // in-memory keystore holding only the served entry
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, KEY_PASSWORD);
        keyStore.setKeyEntry("server", certWithKey.getPrivateKey(), KEY_PASSWORD, certWithKey.getChain());

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(getKeyManagerAlgorithm());
        kmf.init(keyStore, KEY_PASSWORD);

        SecureRandom random = getSecureRandomAlgorithm() == null ? null : SecureRandom.getInstance(getSecureRandomAlgorithm());
        SSLContext context = SSLContext.getInstance(getProtocol());
        context.init(kmf.getKeyManagers(), null, random);
        return createWrapper(context);
    }
}
