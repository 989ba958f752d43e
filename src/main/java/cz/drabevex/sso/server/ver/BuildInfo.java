package cz.drabevex.sso.server.ver;

/**
 * Build information.
 * 
 */
public final class BuildInfo {

	/** timestamp */
	public static final String timeStamp = "2025-04-07 15:47:50";

	/**
	 * Private constructor
	 * 
	 */
	private BuildInfo() {
		// nothing here
	}

}
