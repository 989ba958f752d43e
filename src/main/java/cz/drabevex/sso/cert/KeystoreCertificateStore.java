package cz.drabevex.sso.cert;

import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.ex.AppRuntimeException;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.ex.MissingUnlimitedJCEPolicyException;
import cz.drabevex.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate store implementation using single JKS file.
 */
public class KeystoreCertificateStore implements CertificateStore {
    private static final Logger log = LoggerFactory.getLogger(KeystoreCertificateStore.class);

    private final String id;
    private final String name;
    
    private final String filePath;

    /**
     * The keystore is held in memory. Every method that changes it writes the whole store back to
     * filePath through save().
     */
    private KeyStore keystore;
    /**
     * Used to open and store the file, and as the key password for the set overloads that take no
     * explicit password.
     */
    private char[] keystorePassword;

    /**
     * Constructor opens specified file for read/write.
     * Creates empty keystore if file does not exists.
     * 
     * @param id identification of the keystore (i.e. ID of the store configuration).
     * @param name name of the keystore.
     * @param filePath file path to the JKS file.
     * @param password password of the keystore.
     */
    public KeystoreCertificateStore(String id, String name, String filePath, char[] password) throws AppException {
        try {
            this.id = id;
            this.name = name;
            this.filePath = filePath;

            // The file format is always JKS, independent of the platform default type that
            // TemporaryKeystore uses.
            this.keystore = KeyStore.getInstance("JKS");
            this.keystorePassword = password;

            // Parent directories are created first so that a new file can be created below even
            // when its directory does not exist yet.
            FileUtils.tryMkdirs(new File(filePath).getParentFile());

            try (InputStream is = new FileInputStream(filePath)) {
                this.keystore.load(is, keystorePassword);
            } catch (FileNotFoundException ex) {
                // A missing file is not an error. An empty keystore is initialised and written at
                // once, so the file exists with the given password from construction on.
                try (OutputStream os = new FileOutputStream(filePath)) {
                    // load(null, ...) initialises an empty keystore. It must come before store(),
                    // which throws on an uninitialised keystore.
                    this.keystore.load(null, keystorePassword);
                    this.keystore.store(os, keystorePassword);
                } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
                    throw new AppException("Error creating new keystore '" + id + "' at '" + filePath + "'!", e);
                }
            } catch (NoSuchAlgorithmException | CertificateException | IOException ex) {
                // Any other read failure, including a wrong store password, aborts construction
                // with a checked exception and leaves the existing file untouched.
                throw new AppException("Error loading keystore '" + id + "' at '" + filePath + "'!", ex);
            }
        } catch (KeyStoreException ex) {
            // A KeyStoreException from getInstance, or from storing the new empty file, is
            // reported unchecked, unlike the I/O failures above.
            throw new AppRuntimeException("Error initializing keystore '" + id + "'!", ex);
        }
    }

    /**
     * Loads certificate with private key specified by alias.
     * 
     * @param alias alias of the certificate to load.
     * @param keyPassword password for private key unlocking.
     * @return certificate with private key.
     * @throws UnrecoverableKeyException cannot unlock private key using password.
     * @throws NoSuchAlgorithmException unknown algorithm of private key.
     * @throws InvalidParamException no certificate with specified alias.
     */
    @Override
    public CertificateWithPrivateKey loadWithKey(String alias, char[] keyPassword) throws UnrecoverableKeyException, NoSuchAlgorithmException, InvalidParamException {
        try {
            // Only key entries qualify. An alias that holds just a certificate is reported as not
            // found.
            if (keystore.isKeyEntry(alias)) {
                X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
                // The chain comes from loadChain, so a stored chain of length one may be replaced
                // by a freshly built one.
                Certificate[] chain = loadChain(alias);
                return new CertificateWithPrivateKey(cert, (PrivateKey) loadKey(alias, keyPassword), chain);
            } else {
                throw new InvalidParamException("no certificate with alias '" + alias + "' found!");
            }
        } catch (KeyStoreException ex) {
            throw new AppRuntimeException("Error listing certificates for keystore '" + id + "'!", ex);
        }
    }

    /**
     * Loads private key specified by alias.
     * 
     * @param alias alias of the key to load.
     * @param keyPassword password for private key unlocking.
     * @return private key.
     * @throws UnrecoverableKeyException cannot unlock private key using password.
     * @throws NoSuchAlgorithmException unknown algorithm of private key.
     */
    @Override
    public Key loadKey(String alias, char[] keyPassword) throws UnrecoverableKeyException, NoSuchAlgorithmException {
        try {
            // Per the KeyStore contract, this returns null when the alias does not exist or is not
            // a key entry. A wrong password throws UnrecoverableKeyException.
            return keystore.getKey(alias, keyPassword);
        } catch (KeyStoreException ex) {
            throw new AppRuntimeException("Error listing certificates for keystore '" + id + "'!", ex);
        }
    }

    /**
     * Getter for keystore identification.
     * @return keystore identification.
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Getter for keystore name.
     * @return keystore name.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Lists X509 certificates in the keystore matching the given key usage filter.
     * @return list of certificate infos.
     */
    @Override
    public List<CertificateInfo> getCertificates(boolean onlyKeyEntry, KeyUsageFilter keyUsage) {
        try {
            // Sized to all entries as an upper bound; the filtering below may add fewer.
            List<CertificateInfo> certs = new ArrayList<>(keystore.size());
            Enumeration<String> aliases = keystore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // && binds tighter than ||. Key entries are always considered, and certificate
                // entries only when onlyKeyEntry is false.
                if (keystore.isKeyEntry(alias) || !onlyKeyEntry && keystore.isCertificateEntry(alias) ) {
                    Certificate cert = keystore.getCertificate(alias);
                    CertificateInfo certInfo = new CertificateInfo(alias, (X509Certificate) cert, keystore.isKeyEntry(alias));
                    if (cert instanceof X509Certificate && hasKeyUsage(certInfo, keyUsage)) {
                        certs.add(certInfo);                        
                    }
                }
            }
            return certs;
        } catch (KeyStoreException ex) {
            throw new AppRuntimeException("Error listing certificates for keystore '" + id + "'!", ex);
        }
    }

    private boolean hasKeyUsage(CertificateInfo certInfo, KeyUsageFilter keyUsage) {
        return certInfo.hasKeyUsage(keyUsage);
    }

    /**
     * Loads certificate with given alias.
     * @param alias certificate alias.
     * @return certificate.
     * @throws InvalidParamException certificate not found or not X509 certificate.
     */
    @Override
    public X509Certificate load(String alias) throws InvalidParamException {
        try {
            Certificate cert = keystore.getCertificate(alias);
            // getCertificate returns null for an unknown alias, and null fails instanceof. So a
            // missing alias and a non-X.509 certificate both end in InvalidParamException.
            if (!(cert instanceof X509Certificate)) {
                throw new InvalidParamException("alias");
            }
            return (X509Certificate) cert;
        } catch (KeyStoreException ex) {
            throw new AppRuntimeException("Error loading certificate '" + alias + "' from keystore '" + id + "'!", ex);
        }
    }

    /**
     * Loads certificate chain for private key entry with given alias.
     * If there is no chain for the certificate, try to build the chain using all certificates in the keystore.
     * @param alias certificate alias.
     * @return certificate chain or certificate.
     * @throws InvalidParamException certificate with given alias not found.
     */
    @Override
    public Certificate[] loadChain(String alias) throws InvalidParamException {
        try {
            X509Certificate cert = load(alias);
            // For a key entry this is the stored chain. For a certificate-only entry it is null.
            Certificate[] chain = keystore.getCertificateChain(alias);

            // A missing chain, or one that holds only the certificate itself, is treated as
            // incomplete. Longer stored chains are returned as they are.
            if (chain == null || chain.length == 1) {
                //try to build the correct chain
                chain = tryBuildChain(cert, chain);
            }
            return chain;
        } catch (KeyStoreException | CertificateException ex) {
            throw new AppRuntimeException("Error loading certificate chain '" + alias + "' from keystore '" + id + "'!", ex);
        }
    }

    /**
     * Updates certificate in the keystore.
     * 
     * @param alias alias of the certificate to update.
     * @param newCert new value of the certificate.
     * @param trusted <code>true</code> means store as trustedCertEntry, <code>false</code> means store as certEntry.
     * @throws AppException error storing certificate to the keystore. 
     */
    @Override
    public void set(String alias, X509Certificate newCert, boolean trusted) throws AppException {
        try {
            //TODO - na kterou chci preferovat cestu (certEntry nebo trustedCertEntry)
            if (trusted) {
                // A trusted certificate entry carries no password, hence the null protection
                // parameter.
                keystore.setEntry(alias, new KeyStore.TrustedCertificateEntry(newCert), null);
            } else {
                keystore.setCertificateEntry(alias, newCert);
            }
            // Persisted at once. Every setter and delete writes the whole keystore.
            save();
        } catch (KeyStoreException ex) {
            throw new AppRuntimeException("Error loading certificate '" + alias + "' from keystore '" + id + "'!", ex);
        }
    }

    /**
     * Stores new certificate with private key to the keystore and unlock key using default password.
     * @param alias alias of the certificate.
     * @param newCert certificate value.
     * @param privateKey private key value.
     * @throws AppException error storing key to the keystore. 
     */
    @Override
    public void set(String alias, X509Certificate newCert, PrivateKey privateKey) throws AppException {
        // The key is locked with the store password, and the null chain makes the five-argument
        // set build one.
        this.set(alias, newCert, privateKey, null, keystorePassword);
    }

    /**
     * Stores new certificate with private key to the keystore and unlock key using default password.
     * @param alias alias of the certificate.
     * @param newCert certificate value.
     * @param privateKey private key value.
     * @param chain certificate chain - if <code>null</code> try to build a chain using keystore.
     * @throws AppException error storing key to the keystore. 
     */
    @Override
    public void set(String alias, X509Certificate newCert, PrivateKey privateKey, Certificate[] chain) throws AppException {
        // The key is locked with the store password.
        this.set(alias, newCert, privateKey, chain, keystorePassword);
    }

    /**
     * Stores new certificate with private key to the keystore and unlock key using given password.
     * @param alias alias of the certificate.
     * @param newCert certificate value.
     * @param privateKey unlocked private key value.
     * @param chain certificate chain - if <code>null</code> try to build a chain using keystore.
     * @param password password to lock the key in the keystore.
     * @throws AppException error storing key to the keystore. 
     */
    @Override
    public void set(String alias, X509Certificate newCert, PrivateKey privateKey, Certificate[] chain, char[] password) throws AppException {
        try {
            // A chain is built only when none is given. A given chain, even one of length one, is
            // stored unchanged.
            Certificate[] newChain = (chain == null) ? tryBuildChain(newCert, chain) : chain;
            newCert.getPublicKey().getAlgorithm();

            // Replaces any entry under alias. PrivateKeyEntry throws IllegalArgumentException for
            // an empty chain, or when the first chain certificate's key algorithm differs from the
            // private key's.
            keystore.setEntry(alias, new KeyStore.PrivateKeyEntry(privateKey, newChain), new KeyStore.PasswordProtection(password));
            save();
        } catch (KeyStoreException | CertificateException ex) {
            throw new AppRuntimeException("Error loading certificate '" + alias + "' from keystore '" + id + "'!", ex);
        }
    }

    /**
     * Builds a PKIX path from cert to an anchor found among the keystore's certificates and the
     * given chain. A self-signed cert is returned alone. On any build failure the result falls
     * back to chain, or to cert alone when chain is null. A built result runs from end entity
     * first to trust anchor last.
     */
    private Certificate[] tryBuildChain(X509Certificate cert, Certificate[] chain) throws KeyStoreException, CertificateException {
        try {
            // A self-signed certificate is its own complete chain, so no path building is
            // attempted.
            if (CertificateUtils.isSelfSigned(cert)) {
                return new Certificate[]{cert};
            }
            CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX");

            // build the certification path for the end entity certificate
            TemporaryKeystore allCerts = new TemporaryKeystore();
            TemporaryKeystore trustAnchors = new TemporaryKeystore();
            // cert must not serve as its own trust anchor. Exclusion compares public keys, so any
            // certificate with the same key is also kept out of the anchor set.
            trustAnchors.exclude(cert);

            // Every certificate of the keystore becomes a path-building candidate, including those
            // inside key entry chains.
            KeyStoreUtils.forEachCert(keystore, KeyStoreUtils.SEARCH_SCOPE.ENTRIES_AND_CHAINS, (String alias, Certificate crt) -> {
                allCerts.add(alias, crt);
            });

            // A given chain adds candidates; null adds nothing.
            allCerts.addAll(chain);
            KeyStoreUtils.findTrustAnachors(allCerts, trustAnchors);

            //TODO - find the right anchor for the certificate algorithm !!

            allCerts.add("ca-root-cert", keystore.getCertificate("ca-root-cert"));
            // The target certificate must be in the cert store so that the selector can find it as
            // the path's end entity.
            allCerts.add("", cert);

            List<Certificate> intermediateCerts = allCerts.toList();
            X509CertSelector selector = new X509CertSelector();
            // The selector matches exactly this certificate, which makes it the end entity of the
            // built path.
            selector.setCertificate(cert);

            // Every trusted certificate entry of the anchor store becomes a trust anchor. Having
            // none throws InvalidAlgorithmParameterException, which is handled below by falling
            // back.
            PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors.getKeystore(), selector);

            // The Collection store is requested from the BC provider. If that provider is not
            // registered, NoSuchProviderException is thrown, and unlike the other build failures
            // it is not turned into a fallback.
            CertStore intermediateCertStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediateCerts), "BC");
            params.addCertStore(intermediateCertStore);


            params.addCertPathChecker(new PKIXCertPathChecker() {
                /**
                 * Performs one-time initialization of this object.
                 * <p>
                 * If this method is called multiple times, each successive call has no
                 * effect.
                 *
                 * @param forward the scanning direction - the scanning direction of the
                 * PKIXCertPathValidatorSpi implementation calling this method. If this is
                 * <code>true</code>, then the PKIXCertPathValidatorSpi implementation is
                 * scanning in the forward direction.
                 * @throws CertPathValidatorException if this PKIXCertPathChecker is
                 * unable to check certificates in the specified scanning direction
                 */
                @Override
                public void init(boolean forward) throws CertPathValidatorException {
                }

                /**
                 * If this method returns <code>true</code>, then forward checking should
                 * be performed.
                 *
                 * @return the <code>true</code> if forward checking should be performed.
                 */
                @Override
                public boolean isForwardCheckingSupported() {
                    return true;
                }

                /**
                 * Returns the OIDs of the extensions supported by this <code>PKIXCertPathChecker</code>.
                 *
                 * @return an immutable <code>Set</code> of OIDs (<code>String</code>s) supported by this
                 * <code>PKIXCertPathChecker</code>, or an empty <code>Set</code> if none
                 */
                @Override
                public Set<String> getSupportedExtensions() {
                    return Collections.EMPTY_SET;
                }

                /**
                 * Performs the check(s) on the specified certificate using its internal
                 * state and removes any critical extensions that it processes from the
                 * specified collection of OID strings that represent the unresolved
                 * critical extensions. The certificates are presented in the order
                 * specified by the <code>init</code> method.
                 *
                 * @param cert the <code>Certificate</code> to be checked currCert the
                 * certificate to be checked
                 * @param unresolvedCritExts a <code>Collection</code> of OID strings
                 * representing the current set of unresolved critical extensions
                 * @throws CertPathValidatorException if the specified certificate does not
                 * pass the check
                 */
                @Override
                public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
                    //TODO complete the check here
                }
            });



            // No CRL or OCSP lookup is made while building.
            params.setRevocationEnabled(false);
            // Specify a maximum chain length.
            params.setMaxPathLength(16);
            // Throws CertPathBuilderException when no path to an anchor exists within the length
            // limit.
            PKIXCertPathBuilderResult cpbr = (PKIXCertPathBuilderResult) cpb.build(params);

            List<? extends Certificate> certs = cpbr.getCertPath().getCertificates();
            // The built CertPath excludes the trust anchor, so one extra slot is reserved for it.
            // For example, end entity plus one intermediate (2 certificates) gives a 3-element
            // array with the anchor last.
            Certificate[] newChain = certs.toArray(new Certificate[certs.size() + 1]);

            TrustAnchor anchor = cpbr.getTrustAnchor();
            // The anchors come from keystore certificate entries, so getTrustedCert is set here.
            newChain[newChain.length - 1] = anchor.getTrustedCert();

            return newChain;
        } catch (NoSuchAlgorithmException ex) {
            // Build failures are only logged at debug level, then the method continues to the
            // fallback below.
            if (log.isDebugEnabled()) {
                log.debug("unable to build certificate chain for certificate '" + cert.getSubjectDN().getName() + "' - no Unlimited JCE Policy Installed ? - " + ex.getMessage(), ex);
            }
        } catch (InvalidAlgorithmParameterException ex) {
            if (log.isDebugEnabled()) {
                log.debug("unable to build certificate chain for certificate '" + cert.getSubjectDN().getName() + "' - no Unlimited JCE Policy Installed ? - " + ex.getMessage(), ex);
            }
        } catch (CertPathBuilderException ex) {
            if (log.isDebugEnabled()) {
                log.debug("unable to build certificate chain for certificate '" + cert.getSubjectDN().getName() + "' - " + ex.getMessage(), ex);
            }
        } catch (NoSuchProviderException ex) {
            throw new AppRuntimeException("No such cryptographic provider :" + ex.getMessage(), ex);
        }
        // Fallback: the given chain if there is one, otherwise the certificate alone.
        if (chain != null) {
            return chain;
        } else {
            return new Certificate[]{cert};
        }
    }

    /**
     * Writes the keystore to '<path>.new' and reloads that file with the store password to verify
     * it. Then it swaps the files: the current file becomes '<path>.old', replacing any earlier
     * backup, and '.new' takes its place. The live file is touched only after the new one has been
     * read back successfully.
     */
    private void save() throws AppException {
        try (OutputStream os = new FileOutputStream(filePath + ".new")) {
            keystore.store(os, keystorePassword);
            os.close();

            // A fresh instance reloads the written file. If that file cannot be read back, the
            // method throws before the renames below.
            KeyStore s = KeyStore.getInstance("JKS");
            try (InputStream is = new FileInputStream(filePath + ".new")) {
                s.load(is, keystorePassword);
            } catch (NoSuchAlgorithmException | CertificateException | IOException ex) {
                throw new AppException("Error validating updated keystore '" + id + "' at '" + filePath + ".new" + "'!", ex);
            }
        } catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException ex) {
            throw new AppException("Error updating keystore '" + id + "' at '" + filePath + "'!", ex);
        }

        File keystoreFile = new File(filePath);
        File keystoreOld = new File(filePath + ".old");

        // Only one backup generation is kept.
        if (keystoreOld.exists()) {
            FileUtils.tryDelete(keystoreOld);
        }

        // Moving the current file aside frees its path for the final rename.
        if (keystoreFile.exists()) {
            FileUtils.tryRename(keystoreFile, keystoreOld);
        }

        // If this rename fails, the verified data stays in '<path>.new' and an AppException is
        // thrown.
        boolean success = FileUtils.tryRename(new File(filePath + ".new"), keystoreFile);
        if (!success) {
            throw new AppException("Error updating keystore '" + id + "' at '" + filePath + "'!");
        }
    }

    /**
     * Checks if certificate is with private key data.
     * @param alias alias of the certificate.
     * @return <code>true</code> if certificate has private key, <code>false</code> otherwise.
     */
    @Override
    public boolean isPrivateKeyEntry(String alias) {
        try {
            return keystore.isKeyEntry(alias);
        } catch (KeyStoreException ex) {
            throw new AppRuntimeException("Error loading certificate '" + alias + "' from keystore '" + id + "'!", ex);
        }
    }

    /**
     * Checks if certificate with given alias exists.
     * @param alias alias of the certificate.
     * @return <code>true</code> if certificate with given alias exists, <code>false</code> otherwise.
     */
    @Override
    public boolean exists(String alias) {
        try {
            return keystore.containsAlias(alias);
        } catch (KeyStoreException ex) {
            throw new AppRuntimeException("Error checking certificate '" + alias + "' in keystore '" + id + "'!", ex);
        }
    }

    /**
     * Getter for keystore file path.
     * @return path to keystore.
     */
    @Override
    public String getPath() {
        return filePath;
    }

    /**
     * Gets the password of the store.
     * @return password of the store.
     */  
    @Override
    public String getPassword() {
        return new String(keystorePassword);
    }

    /**
     * Checks if certificate with given alias exists.
     * @param alias certificate alias.
     * @return <code>true</code> certificate with given alias exists, <code>false</code> otherwise.
     */
    public boolean contains(String alias) {
        try {
            return keystore.containsAlias(alias);
        } catch (KeyStoreException ex) {
            throw new AppRuntimeException("Error checking certificate '" + alias + "' in keystore '" + id + "'!", ex);
        }
    }

    /**
     * Deletes entry with given alias from the keystore.
     * @param alias alias of the certificate to delete.
     * @throws AppException Error storing keystore.
     */
    @Override
    public void delete(String alias) throws AppException {
        try {
            keystore.deleteEntry(alias);
            // The store is saved after every delete.
            save();
        } catch (KeyStoreException ex) {
            throw new AppRuntimeException("Error loading certificate '" + alias + "' from keystore '" + id + "'!", ex);
        }
    }

    /**
     * Rename alias of the entry in the keystore.
     * @param alias old alias of the certificate to rename.
     * @param newAlias new alias of the certificate.
     * @throws AppException Error storing keystore.
     */
    @Override
    public void rename(String alias, String newAlias, char[] keyPassword) throws AppException {
        // A key entry keeps its password: the same password unlocks the old entry and locks the
        // new one.
        move(alias, newAlias, keyPassword, keyPassword);
    }

    /**
     * Copies the entry to newAlias, overwriting whatever is there. The old alias is deleted only
     * after the copy is found under newAlias. Key entries are re-protected with newPassword, and
     * certificate entries are rewritten as trusted certificate entries. An alias of neither kind
     * is left as it is, without error.
     */
    private void move(String alias, String newAlias, char[] oldPassword, char[] newPassword) throws AppException, InvalidParamException {
        try {
            if (keystore.isKeyEntry(alias)) {
                // A wrong oldPassword shows up here as UnrecoverableKeyException and is turned
                // into InvalidParamException below.
                CertificateWithPrivateKey certWithKey = loadWithKey(alias, oldPassword);
                this.set(newAlias, certWithKey.getCertificate(), certWithKey.getPrivateKey(), certWithKey.getChain(), newPassword);
                // When alias equals newAlias, as in chpass, the entry was just overwritten in
                // place and must not be deleted.
                if (!alias.equals(newAlias) && keystore.isKeyEntry(newAlias)) {
                    this.delete(alias);
                }
            } else if (keystore.isCertificateEntry(alias)) {
                X509Certificate cert = this.load(alias);
                this.set(newAlias, cert, true);
                if (!alias.equals(newAlias) && keystore.isCertificateEntry(newAlias)) {
                    this.delete(alias);
                }
            }
        } catch (KeyStoreException ex) {
            throw new AppRuntimeException("Error loading certificate '" + alias + "' from keystore '" + id + "'!", ex);
        } catch (UnrecoverableKeyException ex) {
            throw new InvalidParamException("m:cfg.err.invalidpass", "password_ca");
        } catch (NoSuchAlgorithmException ex) {
            throw new MissingUnlimitedJCEPolicyException();
        }
    }

    /**
     * Unlocks certificate with private key and store it again using new key password.
     * @param alias alias of the entry.
     * @param oldPassword old key password.
     * @param newPassword new key password.
     * @throws InvalidParamException alias exists but is not private key entry.
     * @throws AppException error storing certificate.
     */
    @Override
    public void chpass(String alias, char[] oldPassword, char[] newPassword) throws InvalidParamException, AppException {
        // Rewrites the key entry under the same alias, protected with newPassword. Because alias
        // equals newAlias, nothing is deleted.
        move(alias, alias, oldPassword, newPassword);
    }

    /**
     * Checks if the given password unlocks the key with given alias.
     * @param alias alias of the entry.
     * @param keyPassword password of the key.
     * @return <code>true</code> password matches the key, <code>false</code> otherwise.
     * @throws InvalidParamException alias exists but is not private key entry.
     * @throws AppException error checking password.
     */
    @Override
    public boolean chkpass(String alias, char[] keyPassword) throws InvalidParamException, AppException {
        try {
            // A missing key (null) does not match; a wrong password throws.
            return loadKey(alias, keyPassword) != null;
        } catch (UnrecoverableKeyException ex) {
            return false;
        } catch (NoSuchAlgorithmException ex) {
            throw new MissingUnlimitedJCEPolicyException();
        }
    }

    /**
     * Find alias in the keystore of the given certificate.
     * @param cert certificate the alias is binded to.
     * @return alias of the certificate, <code>null</code> if not found.
     */
    @Override
    public String getAlias(X509Certificate cert) {
        try {
            return KeyStoreUtils.getAlias(keystore, cert);
        } catch (KeyStoreException ex) {
            throw new AppRuntimeException("Error finding alias of certificate " + cert.getSubjectDN().getName() + " in keystore '" + id + "'!", ex);
        }
    }
}
