package cz.drabevex.sso.services;

/**
 * Alias format
 * 
 */
public enum AliasFormat {

	/** no conversion is made */
	DEFAULT,
	/** convert to hex lower case */
	HEX,
	/** convert to hex upper case */
	HEX_UP,
	/** convert to hex lower case separated by colons */
	HEX_COL,
	/** convert to hex upper case separated by colons */
	HEX_COL_UP,
	/** base64 */
	BASE64;

}
