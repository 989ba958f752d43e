package cz.drabevex.sso.server;

/**
 * Build information.
 * 
 */
public final class BuildInfo {

	/**
	 * Compile-time constant: callers inline the value and see a new one only when they are
	 * recompiled.
	 */
	public final static String timeStamp = "2016-02-25 15:11:04";
	
	private BuildInfo() {
		// not instantiatable
	}
}
