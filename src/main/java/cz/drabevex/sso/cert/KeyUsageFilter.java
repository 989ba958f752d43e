package cz.drabevex.sso.cert;

/**
 *
 * @see KeyUsagePreset
 */
public enum KeyUsageFilter {
	SSL,  // only TLS and optionally Client TLS predicted
	API,  // only Key Sphere API predicted
	CA,   // only CA predicted
	/**
	 * Reordering these constants changes their ordinal and compareTo results.
	 */
	ANY
}
