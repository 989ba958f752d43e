/*
 * Returns the given Properties unchanged when the source version is 7 or 6, and null for any other
 * version.
 */
package cz.drabevex.sso.config.ver;

import java.util.Properties;

public class Upgrader {

	private Properties upgradeToV6(int fromVer, Properties props) {

		if (fromVer == 6) {
			return props;
		}

		return null;
	}

	public Properties upgradeToV7(int fromVer, Properties props) {
		if (fromVer == 7) {
			return props;
		} else {
			return upgradeToV6(fromVer, props);
		}
	}
}
