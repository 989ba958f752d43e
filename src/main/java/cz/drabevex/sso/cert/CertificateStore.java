/*
 * Declares a store of certificates and private keys addressed by alias, with an id, a display
 * name, a file path and a store password. Reads return a certificate, its chain, its key, or a
 * certificate together with its key. Writes add entries with or without a key, delete, rename and
 * change a key password. Methods that touch a private key take the key password explicitly, since
 * it can differ from the store password.
 */
package cz.drabevex.sso.cert;

import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.InvalidParamException;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Store of certificates and private keys addressed by alias.
 */
public interface CertificateStore {

    String getId();

    String getName();

    String getPath();

    String getPassword();

    List<CertificateInfo> getCertificates(boolean onlyKeyEntry, KeyUsageFilter keyUsage);

    boolean exists(String alias);

    boolean isPrivateKeyEntry(String alias);

    String getAlias(X509Certificate cert);

    X509Certificate load(String alias) throws InvalidParamException;

    Certificate[] loadChain(String alias) throws InvalidParamException;

    /**
     * Returns a Key rather than a PrivateKey; loadWithKey gives the key typed together with its
     * certificate.
     */
    Key loadKey(String alias, char[] keyPassword) throws UnrecoverableKeyException, NoSuchAlgorithmException;

    CertificateWithPrivateKey loadWithKey(String alias, char[] keyPassword) throws UnrecoverableKeyException, NoSuchAlgorithmException, InvalidParamException;

    void set(String alias, X509Certificate newCert, boolean trusted) throws AppException;

    void set(String alias, X509Certificate newCert, PrivateKey privateKey) throws AppException;

    void set(String alias, X509Certificate newCert, PrivateKey privateKey, Certificate[] chain) throws AppException;

    void set(String alias, X509Certificate newCert, PrivateKey privateKey, Certificate[] chain, char[] password) throws AppException;

    void delete(String alias) throws AppException;

    void rename(String alias, String newAlias, char[] keyPassword) throws AppException;

    void chpass(String alias, char[] oldPassword, char[] newPassword) throws InvalidParamException, AppException;

    boolean chkpass(String alias, char[] keyPassword) throws InvalidParamException, AppException;
}
