package cz.drabevex.sso.server.ver;

/**
 * Version information.
 * 
 */
public class AppInfo {

	/**
	 * Returns display name.
	 * 
	 * @return display name
	 */
	public static String getDisplayName() {
		// This is a fixed literal, so every call returns the same name.
		return "KeyShield SSO";
	}

	/**
	 * Returns version
	 * 
	 * @return version
	 */
	public static String getVersion() {
		return "8.8.0 ";
	}

}
