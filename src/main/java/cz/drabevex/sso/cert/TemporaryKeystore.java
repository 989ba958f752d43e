/*
 * Gathers certificates in an empty in-memory keystore of the platform's default type, so they can
 * be read back as a list or handed over as a KeyStore. Each added certificate becomes a
 * certificate entry named by its insertion index, and one excluded certificate is skipped by
 * comparing public keys. Call exclude before adding for the exclusion to apply.
 */
package cz.drabevex.sso.cert;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In memory keystore implementation.
 */
public class TemporaryKeystore {
    private static final Logger log = LoggerFactory.getLogger(TemporaryKeystore.class);

    private final KeyStore keystore;
    private X509Certificate excludedCert;

    /**
     * Loading with null stream initializes an empty keystore; without it, size and
     * setCertificateEntry would throw KeyStoreException.
     */
    public TemporaryKeystore() {
        try {
            keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(null,null);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException ex) {
            throw new RuntimeException("Failed to create default KeyStore type!");
        }
    }

    /**
     * Collects entry and chain certificates; on KeyStoreException it returns whatever was gathered
     * so far, possibly an empty list.
     */
    List<Certificate> toList() {
        final List<Certificate> ret = new ArrayList<>(size());
        try {
            KeyStoreUtils.forEachCert(keystore, KeyStoreUtils.SEARCH_SCOPE.ENTRIES_AND_CHAINS, new KeyStoreUtils.CertificateAction() {
                @Override
                public void perform(String certAlias, Certificate cert) {
                    ret.add(cert);
                }
            });
        } catch (KeyStoreException ex) {
        }
        return ret;
    }

    public void addAll(KeyStore store) throws KeyStoreException {
        KeyStoreUtils.forEachCert(store, KeyStoreUtils.SEARCH_SCOPE.ENTRIES, new KeyStoreUtils.CertificateAction() {
            @Override
            public void perform(String certAlias, Certificate cert) {
                TemporaryKeystore.this.add(certAlias, cert);
            }
        });
    }

    /**
     * A null array adds nothing; every certificate gets the empty alias, which matters only for
     * logging.
     */
    public void addAll(Certificate[] certs) {
        if (certs != null) {
            for (Certificate cert : certs) {
                add("", cert);
            }
        }
    }

    /**
     * The certificate must be an X509Certificate, since it is cast for the log line.
     */
    public void add(String certAlias, Certificate cert) {
        if (!isExcluded(cert)) {
            try {
                CertificateInfo ci = new CertificateInfo(certAlias, (X509Certificate) cert, false);
                log.debug("adding to temporary store: " + certAlias + " - " + ci.getSubject());
                // The alias is the current entry count, so entries get "0", "1", "2" and so on,
                // and equal caller aliases never overwrite each other.
                keystore.setCertificateEntry(Integer.toString(keystore.size()), cert);
            } catch (KeyStoreException ex) {
            }
        }
    }

    public void exclude(X509Certificate cert) {
        excludedCert = cert;
    }

    private boolean isExcluded(Certificate cert) {
        // Matching by public key also skips any other certificate issued for the same key.
        return excludedCert != null && cert.getPublicKey().equals(excludedCert.getPublicKey());
    }

    /**
     * Yields 0 on failure, which only serves as an initial list capacity.
     */
    private int size() {
        try {
            return keystore.size();
        } catch (KeyStoreException ex) {
            return 0;
        }
    }

    public KeyStore getKeystore() {
        return keystore;
    }
}
