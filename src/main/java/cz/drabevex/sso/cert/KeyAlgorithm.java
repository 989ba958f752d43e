package cz.drabevex.sso.cert;

/**
 * Specifies what key algorithm can be used in end certificate
 */
public enum KeyAlgorithm {
	/**
	 * Only these two key families have constants. Reordering them changes their ordinal values.
	 */
	RSA,
	EC
}
