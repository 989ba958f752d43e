/*
 * Exposes an encoded public key and decrypts byte arrays, surfacing algorithm, padding, key and
 * block failures from java.security and javax.crypto as checked exceptions.
 */
package cz.drabevex.sso.services;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface PKIService {

	byte[] getEncodedPublicKey();

	byte[] decrypt(byte[] data) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException;

}
