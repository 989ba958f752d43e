/*
 * Holds the security provider name passed to JCA service lookups.
 */
package cz.drabevex.sso.cert;

public class Constants {
	public static final String PROVIDER_BC_NAME = "BC";
}
