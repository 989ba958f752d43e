package cz.drabevex.sso.cert;

/**
 * Specifies for what purposes can be certificate used.
 */
public enum KeyUsagePreset {
	TLS, // default TLS
	CA,
	KSAPI,
	/**
	 * New constants added after CUSTOM leave existing ordinal values unchanged.
	 */
	CUSTOM // each item is specified individually
}
