/*
 * Implements the certificate service over a single keystore file that is opened in the constructor
 * and exposed as the only store. Each public method passes the store id through one private check,
 * which accepts only the fixed id and otherwise throws, and then delegates to that store. The
 * shorter key-loading and renaming overloads fill in the store password as the key password, so
 * entries locked with another password, such as the root CA key, need the explicit-password forms.
 * The certificate authority is built once over the same store instance.
 */
package cz.drabevex.sso.cert;

import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.AppRuntimeException;
import cz.drabevex.sso.ex.InvalidParamException;

import java.io.File;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate service over the CA keystore "ca.store" in the keys directory. It holds every
 * certificate of the server (CA root, HTTPS, SAML, API, ...) under store id "ca". The CA root entry
 * is created on first start by CertificateAuthorityImpl.
 */
public class CertificateServiceImpl implements CertificateService {

    private static final Logger log = LoggerFactory.getLogger(CertificateServiceImpl.class);

    /**
     * The only store id accepted; store(String) rejects any other id.
     */
    private static final String CA_STORE_ID = "ca";
    private static final String CA_STORE_FILE = "ca.store";
    /**
     * Alias of the root CA entry, compared case-insensitively in isCaCert.
     */
    private static final String CA_CERT_ALIAS = "ca-root-cert";

    private final CertificateStore caStore;
    private final CertificateAuthority ca;

    /**
     * The keystore path is keysDir joined with ca.store; for example, keysDir "keys" gives
     * "keys/ca.store" with the platform separator. The password string is handed to the store as a
     * char array.
     */
    public CertificateServiceImpl(String keysDir, String caKeystorePassword) throws AppException {
        String path = new File(keysDir, CA_STORE_FILE).getPath();
        if (log.isDebugEnabled()) {
            log.debug("opening CA keystore '" + path + "'...");
        }
        caStore = new KeystoreCertificateStore(CA_STORE_ID, "Certificate Authority", path, caKeystorePassword.toCharArray());
        // The CA gets the same store instance that every method here uses.
        ca = new CertificateAuthorityImpl(caStore);
    }

    /**
     * Single gate for store ids. A null or unknown id fails the equals test and throws an
     * unchecked AppRuntimeException wrapping InvalidParamException, so this happens even in
     * methods that declare only the checked exception.
     */
    private CertificateStore store(String storeId) {
        if (!CA_STORE_ID.equals(storeId)) {
            throw new AppRuntimeException(new InvalidParamException("storeId"));
        }
        return caStore;
    }

    @Override
    public Collection<CertificateStoreInfo> getStores() {
        // Always exactly one entry, since only one store exists.
        return Collections.singletonList(new CertificateStoreInfo(caStore.getId(), caStore.getName()));
    }

    @Override
    public CertificateStore getStore(String storeId) {
        return store(storeId);
    }

    @Override
    public char[] getStorePassword(String storeId) {
        // A new char array is built from the store's password string on each call.
        return store(storeId).getPassword().toCharArray();
    }

    @Override
    public String getDefaultStoreId() {
        return CA_STORE_ID;
    }

    @Override
    public CertificateAuthority getCA() {
        return ca;
    }

    @Override
    public boolean isCaCert(String storeId, String alias) {
        // keystore aliases are case-insensitive
        return store(storeId) == caStore && CA_CERT_ALIAS.equalsIgnoreCase(alias);
    }

    @Override
    public boolean exists(String storeId, String alias) {
        return store(storeId).exists(alias);
    }

    @Override
    public String getAlias(String storeId, X509Certificate cert) {
        return store(storeId).getAlias(cert);
    }

    @Override
    public List<CertificateInfo> getCertificates(String storeId, boolean onlyKeyEntry, KeyUsageFilter keyUsage) {
        return store(storeId).getCertificates(onlyKeyEntry, keyUsage);
    }

    @Override
    public CertificateInfo getCertificateInfo(String storeId, String alias) throws InvalidParamException {
        CertificateStore store = store(storeId);
        // The entry flag records whether the alias holds a private key rather than only a
        // certificate.
        return new CertificateInfo(alias, store.load(alias), store.isPrivateKeyEntry(alias));
    }

    /**
     * The chain from the entry itself to its anchor. Chain members are named by the alias they
     * have in the store, or by their subject when the store does not hold them.
     */
    @Override
    public List<CertificateInfo> getCertificateChainInfo(String storeId, String alias) throws InvalidParamException {
        CertificateStore store = store(storeId);
        Certificate[] chain = store.loadChain(alias);
        List<CertificateInfo> ret = new ArrayList<>(chain.length);
        for (Certificate c : chain) {
            // Each chain member is cast to X509Certificate; a member of another type throws
            // ClassCastException.
            X509Certificate cert = (X509Certificate) c;
            String certAlias = store.getAlias(cert);
            if (certAlias == null) {
                // The fallback name is in RFC 2253 form, for example "CN=Example Root,O=Example".
                // The private-key check below then runs with this name as the alias.
                certAlias = cert.getSubjectX500Principal().getName();
            }
            ret.add(new CertificateInfo(certAlias, cert, store.isPrivateKeyEntry(certAlias)));
        }
        return ret;
    }

    @Override
    public X509Certificate getCertificate(String storeId, String alias) throws InvalidParamException {
        return store(storeId).load(alias);
    }

    @Override
    public Certificate[] getCertificateChain(String storeId, String alias) throws InvalidParamException {
        return store(storeId).loadChain(alias);
    }

    @Override
    public CertificateWithPrivateKey getCertificateWithPrivateKey(String storeId, String alias)
            throws InvalidParamException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        // The store password stands in for the key password; keys locked otherwise, such as the CA
        // root key, need the three-argument form.
        return getCertificateWithPrivateKey(storeId, alias, getStorePassword(storeId));
    }

    @Override
    public CertificateWithPrivateKey getCertificateWithPrivateKey(String storeId, String alias, char[] keyPassword)
            throws InvalidParamException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        return store(storeId).loadWithKey(alias, keyPassword);
    }

    @Override
    public void store(String storeId, String alias, X509Certificate cert) throws AppException {
        // Written with the trusted flag set and no private key.
        store(storeId).set(alias, cert, true);
    }

    @Override
    public void store(String storeId, String alias, X509Certificate cert, PrivateKey privateKey) throws AppException {
        store(storeId).set(alias, cert, privateKey);
    }

    @Override
    public void store(String storeId, String alias, X509Certificate cert, PrivateKey privateKey, Certificate[] chain)
            throws AppException {
        store(storeId).set(alias, cert, privateKey, chain);
    }

    @Override
    public void store(String storeId, String alias, X509Certificate cert, PrivateKey privateKey, Certificate[] chain,
            char[] keyPassword) throws AppException {
        store(storeId).set(alias, cert, privateKey, chain, keyPassword);
    }

    @Override
    public void delete(String storeId, String alias) throws AppException {
        store(storeId).delete(alias);
    }

    @Override
    public void rename(String storeId, String alias, String newAlias) throws AppException {
        // Passes the store password as the key password, the same way the two-argument key loading
        // does.
        rename(storeId, alias, newAlias, getStorePassword(storeId));
    }

    @Override
    public void rename(String storeId, String alias, String newAlias, char[] keyPassword) throws AppException {
        store(storeId).rename(alias, newAlias, keyPassword);
    }

    @Override
    public void chpass(String storeId, String alias, char[] oldPassword, char[] newPassword) throws AppException {
        store(storeId).chpass(alias, oldPassword, newPassword);
    }

    @Override
    public boolean chkpass(String storeId, String alias, char[] keyPassword) throws AppException {
        return store(storeId).chkpass(alias, keyPassword);
    }
}
