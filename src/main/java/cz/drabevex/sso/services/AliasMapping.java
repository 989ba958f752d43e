package cz.drabevex.sso.services;

/**
 * Alias mapping
 * 
 */
public enum AliasMapping {

	/** identity function, just returns given alias as is */
	IDENTITY,
	/** returns first value */
	FIRST,
	/** returns value of the first matching alias */
	MATCHED,
	/** returns value of the first matching alias, otherwise the first value */
	MATCHED_OR_FIRST;

}
