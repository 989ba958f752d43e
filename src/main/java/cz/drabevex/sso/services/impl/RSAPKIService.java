/*
 * Keeps one RSA key pair for a named service in a key store directory and decrypts data with its
 * private key. init either loads the pair from two files named after the service, or generates a
 * new 2048-bit pair and writes both files when either file is missing or loading fails. The
 * private key file is read and written through a password-based stream, while the public key file
 * holds plain bytes. getEncodedPublicKey and decrypt use the key fields that init sets, so init
 * must run before either of them.
 */
package cz.drabevex.sso.services.impl;

import cz.drabevex.libs.crypto.PBEStreamFactory;
import cz.drabevex.sso.services.PKIService;
import cz.drabevex.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RSA-based implementation of PKI service.
 *
 */
public class RSAPKIService implements PKIService {

    private static final Logger log = LoggerFactory.getLogger(RSAPKIService.class);

    /**
     * Suffixes appended to the service name; for the name "kshield" the files are
     * kshield_public.key and kshield_private.key.
     */
    private static final String PUBLIC_KEY = "_public.key";
    private static final String PRIVATE_KEY = "_private.key";
    /**
     * Key size in bits; a 2048-bit RSA key gives 256-byte ciphertext blocks, the size decrypt
     * works on.
     */
    private static final int keyLength = 2048;

    private PrivateKey privateKey;
    private PublicKey publicKey;
    /**
     * Set together with the two key fields, and reset to null with them when loading fails.
     */
    private KeyPair keyPair;
    private final String name;

    public RSAPKIService(final String name) {
        this.name = name;
    }

    /**
     * <p>
     * Initialize PKI service.
     * </p>
     *
     * <p>
     * Try to read key pair from keyStore path:
     * Key pair consists of two classes: PublicKey and PrivateKey.
     * </p>
     * <p>
     * If privateKey and publicKey don't exist, new ones are created.
     * </p>
     * <p>
     * This method must be called prior to any other method calls.
     * </p>
     *
     * @param keyStorePathStr path to the key store directory
     * @param password key store master password
     */
    public void init(String keyStorePathStr, String password) throws IOException, GeneralSecurityException {

        char[] keyStorePassword = password.toCharArray();
        File keyStorePath = new File(keyStorePathStr);
        FileUtils.tryMkdirs(keyStorePath);

        File publicKeyFile = new File(keyStorePath, getPublicKeyFileName(name));
        File privateKeyFile = new File(keyStorePath, getPrivateKeyFileName(name));

        // Loading needs both files; if only one exists, the block below generates a fresh pair and
        // overwrites both files.
        if (publicKeyFile.exists() && privateKeyFile.exists()) {
            try {
                byte[] privateKeyBytes = readKey(keyStorePassword, privateKeyFile);
                byte[] publicKeyBytes = readKey(null, publicKeyFile);

                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                KeySpec ks = new PKCS8EncodedKeySpec(privateKeyBytes);
                privateKey = keyFactory.generatePrivate(ks);
                ks = new X509EncodedKeySpec(publicKeyBytes);
                publicKey = keyFactory.generatePublic(ks);

                keyPair = new KeyPair(publicKey, privateKey);

            } catch (Exception e) {
                // Any exception while reading or decoding is only logged. Clearing all three
                // fields makes the block below generate a new pair and write it over the
                // unreadable files.
                log.error("Failed to read PKI keys!", e);
                privateKey = null;
                publicKey = null;
                keyPair = null;
            }
        }

        // Reached when the files were missing or could not be read; a pair already held from an
        // earlier successful init on this object is kept and not rewritten.
        if (privateKey == null) {
            KeyPairGenerator keyGen;
            keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(keyLength);
            keyPair = keyGen.genKeyPair();
            privateKey = keyPair.getPrivate();
            publicKey = keyPair.getPublic();

            // RSA private keys encode as PKCS#8 and public keys as X.509 SubjectPublicKeyInfo, the
            // same specs init uses to decode them on the next start.
            byte[] privateKeyBytes = new PKCS8EncodedKeySpec(privateKey.getEncoded()).getEncoded();
            // getEncodedPublicKey reads the publicKey field, so that field must be assigned above
            // first.
            byte[] publicKeyBytes = new X509EncodedKeySpec(getEncodedPublicKey()).getEncoded();

            writeKey(privateKeyBytes, keyStorePassword, privateKeyFile);
            writeKey(publicKeyBytes, null, publicKeyFile);
        }
    }

    /**
     * @return public key in X509 Encoded format
     */
    @Override
    public byte[] getEncodedPublicKey() {
        return publicKey.getEncoded();
    }

    /**
     * FileOutputStream truncates an existing file, and a non-null password routes the bytes
     * through the password-based encrypting stream. If creating that wrapper throws, out still
     * refers to the file stream, so finally still closes it.
     */
    private void writeKey(byte[] key, char[] password, File file) throws IOException, GeneralSecurityException {

        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (password != null) {
                out = PBEStreamFactory.createOutputStream(out, password);
            }
            out.write(key);
            out.flush();

        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Reads the whole file, decrypting through the password-based stream when a password is given.
     * The buffer is sized from the file length, but the loop reads until end of stream, so a
     * decrypted stream whose length differs from the file's is still returned complete.
     */
    private byte[] readKey(char[] password, File file) throws IOException, GeneralSecurityException {

        InputStream in = null;
        try {
            // at least one byte, otherwise reading an empty file never reaches end of stream
            byte[] buffer = new byte[Math.max((int) file.length(), 1)];
            in = new FileInputStream(file);
            if (password != null) {
                in = PBEStreamFactory.createInputStream(in, password);
            }
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int nRead;
            while ((nRead = in.read(buffer, 0, buffer.length)) != -1) {
                byteBuffer.write(buffer, 0, nRead);
            }
            return byteBuffer.toByteArray();

        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    private String getPrivateKeyFileName(String name) {
        return name + PRIVATE_KEY;
    }

    private String getPublicKeyFileName(String name) {
        return name + PUBLIC_KEY;
    }

    @Override
    public byte[] decrypt(byte[] src) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // A bare "RSA" transformation leaves mode and padding to the provider default. src must be
        // a single ciphertext block for the current private key, or doFinal throws.
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(src);
    }
}
