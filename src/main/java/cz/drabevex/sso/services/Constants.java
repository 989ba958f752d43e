package cz.drabevex.sso.services;

public final class Constants {
	/**
	 * Fixed account names compared against logins.
	 */
	public static final String MGR_USERNAME = "kshieldmgr";
	
	public static final String USER_ADMIN_USERNAME = "admin";
	
	public static final String ATTR_TDP_SSO_USER = "tdpSSOUser";
	
	/** attribut uzivatele: prefixovana IP adresa */
	public static final String ATTR_TDP_SSO_NETWORK_ADDRESS = "tdpSSONetworkAddress";
	
	/** attribut uzivatele: tokeny */
	public static final String ATTR_TDP_SSO_TOKEN = "tdpSSOToken";
	
	/** attribut uzivatele: user name, ke kteremu token patri */
	public static final String ATTR_TDP_SSO_TOKENUSER = "tdpSSOTokenUser";
	
	/** attribut uzivatele: tokent je natrvalo */
	public static final String ATTR_TDP_SSO_TOKENPERM = "tdpSSOTokenPerm";

	/** attribut uzivatele: token je docasny */
	public static final String ATTR_TDP_SSO_TOKENTEMP = "tdpSSOTokenTemp";
	
	/**
	 * Only holds constants; the private constructor prevents instances.
	 */
	private Constants() {
	}
}
