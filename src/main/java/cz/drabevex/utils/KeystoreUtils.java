/*
 * Reads and writes PKCS12 keystore files. Loading opens a file with one password, used for both
 * the store and its key, and returns the certificate and private key of the first key entry the
 * alias enumeration yields. Writing builds an empty store, adds one key entry with its chain, and
 * saves it under the same password.
 */
package cz.drabevex.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public final class KeystoreUtils {

    public static CertWithKey loadCertWithKey(String filePath, char[] password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException {
        KeyStore ks = KeyStore.getInstance("PKCS12");

        try (InputStream is = new FileInputStream(filePath)) {
            ks.load(is, password);
        }

        Enumeration<String> aliases = ks.aliases();

        // vrati prvniho uzivatele
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (ks.isKeyEntry(alias)) {
                // The key is recovered with the store password, so a key protected by a different
                // password fails with UnrecoverableKeyException; the casts fail if the certificate
                // is not X.509.
                return new CertWithKey((X509Certificate) ks.getCertificate(alias), (PrivateKey) ks.getKey(alias, password));
            }
        }

        // Reached when no entry is a key entry, for example a store holding only trusted
        // certificates.
        return null;
    }
    
    
    public static void writePKCS12(String storeName, String alias, String password, KeyPair pair, Certificate[] certChain) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, FileNotFoundException {
        KeyStore outStore = KeyStore.getInstance("PKCS12");
        // Loading from a null stream initialises an empty store, which must happen before any
        // entry can be set.
        outStore.load(null, password.toCharArray());
        // Only the private half of the pair is stored; the public key survives only inside the
        // chain's certificates.
        outStore.setKeyEntry(alias, pair.getPrivate(), password.toCharArray(), certChain);

        // An existing file at this path is overwritten.
        try (OutputStream os = new FileOutputStream(storeName)) {
            outStore.store(os, password.toCharArray());
            os.flush();
            os.close();
        }
    }
    
    private KeystoreUtils() {
    }

    /**
     * Holds the certificate and key from one entry together; both fields are set once in the
     * constructor.
     */
    public static class CertWithKey {

        private final X509Certificate cert;
        private final PrivateKey privateKey;

        public CertWithKey(X509Certificate cert, PrivateKey privateKey) {
            this.cert = cert;
            this.privateKey = privateKey;
        }

        public X509Certificate getCert() {
            return cert;
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }
    }
}
