/*
 * RADIUS attribute type numbers used when building packets, plus the initial capacity of the
 * client's concurrent maps.
 */
package cz.drabevex.sso.radius;

public final class Constants {

    private Constants() {
    }
    
	static final int INITIAL_HASHMAP_CAPACITY = 1000;
	
	static final int RADIUS_USER_NAME = 1;
	static final int RADIUS_NAS_IP_ADDRESS = 4;
	static final int RADIUS_FRAMED_IP_ADDRESS = 8;
	static final int RADIUS_ACCT_SESSION_ID = 44;
	static final int RADIUS_NAS_ID = 32;
}
