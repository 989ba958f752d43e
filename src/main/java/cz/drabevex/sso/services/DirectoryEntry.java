package cz.drabevex.sso.services;

/**
 * Common interface for directory objects used for authentication methods
 */
public interface DirectoryEntry {

	/** vraci plne DN uzivatele nebo null pokud objekt nema platne DN */
	public String getDN();
		
	/** vraci uid (login) nebo null pokud objekt nema platne uzivatelske jmeno */
	public String getUid();
	
	/** vraci guid (objectID) nebo null pokud objekt nema platne guid */
	public String getGuid();

	/**
	 * Reads a value by alias, unlike the fixed DN, uid and guid accessors.
	 */
	public String getOptional(String alias);	

	/**
	 * vraci false pokud je objekt disabled, true pokud je enabled nebo nelze urcit jo stav
	 * @return
	 */
	public boolean isEnabled();

	
}
