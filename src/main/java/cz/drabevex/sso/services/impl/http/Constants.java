/*
 * Holds shared constants for the HTTP code; the private constructor prevents instances.
 */
package cz.drabevex.sso.services.impl.http;

public final class Constants {

	public static final int INITIAL_HASHMAP_CAPACITY = 1000;

	private Constants() {

	}

}
