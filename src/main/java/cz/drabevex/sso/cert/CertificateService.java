/*
 * Declares the certificate operations the rest of the server uses, each addressed by a store id
 * and, for entries, an alias. Callers list stores, read single certificates, chains and key
 * entries, and write, delete, rename and re-password entries. Several operations come in pairs:
 * the shorter form uses the store password as the key password, while the longer form takes an
 * explicit key password, as the root CA entry needs.
 */
package cz.drabevex.sso.cert;

import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.InvalidParamException;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

/**
 * Access to the certificate stores by store id and alias, and to the certificate authority.
 */
public interface CertificateService {

    /**
     * Id and display name of each store this service offers.
     */
    Collection<CertificateStoreInfo> getStores();

    CertificateStore getStore(String storeId);

    /**
     * Password of the whole store, which the shorter overloads also use as the key password of
     * entries.
     */
    char[] getStorePassword(String storeId);

    String getDefaultStoreId();

    CertificateAuthority getCA();

    /**
     * @return <code>true</code> for the root CA entry, whose key is locked with its own CA password
     *         instead of the store password.
     */
    boolean isCaCert(String storeId, String alias);

    boolean exists(String storeId, String alias);

    String getAlias(String storeId, X509Certificate cert);

    /**
     * onlyKeyEntry and keyUsage narrow the list to entries holding private keys and to those
     * passing the key usage filter.
     */
    List<CertificateInfo> getCertificates(String storeId, boolean onlyKeyEntry, KeyUsageFilter keyUsage);

    CertificateInfo getCertificateInfo(String storeId, String alias) throws InvalidParamException;

    List<CertificateInfo> getCertificateChainInfo(String storeId, String alias) throws InvalidParamException;

    X509Certificate getCertificate(String storeId, String alias) throws InvalidParamException;

    Certificate[] getCertificateChain(String storeId, String alias) throws InvalidParamException;

    /**
     * Loads the entry with its key unlocked by the store password.
     */
    CertificateWithPrivateKey getCertificateWithPrivateKey(String storeId, String alias)
            throws InvalidParamException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException;

    /**
     * Same as the two-argument form, but the key is unlocked with the given password, as the root
     * CA entry requires.
     */
    CertificateWithPrivateKey getCertificateWithPrivateKey(String storeId, String alias, char[] keyPassword)
            throws InvalidParamException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException;

    /**
     * The store overloads add, in order, the private key, its chain and a key password other than
     * the store password.
     */
    void store(String storeId, String alias, X509Certificate cert) throws AppException;

    void store(String storeId, String alias, X509Certificate cert, PrivateKey privateKey) throws AppException;

    void store(String storeId, String alias, X509Certificate cert, PrivateKey privateKey, Certificate[] chain)
            throws AppException;

    void store(String storeId, String alias, X509Certificate cert, PrivateKey privateKey, Certificate[] chain,
            char[] keyPassword) throws AppException;

    void delete(String storeId, String alias) throws AppException;

    void rename(String storeId, String alias, String newAlias) throws AppException;

    void rename(String storeId, String alias, String newAlias, char[] keyPassword) throws AppException;

    /**
     * chpass replaces the key password of an entry, and chkpass reports whether a password unlocks
     * it.
     */
    void chpass(String storeId, String alias, char[] oldPassword, char[] newPassword) throws AppException;

    boolean chkpass(String storeId, String alias, char[] keyPassword) throws AppException;
}
