/*
 * Keeps one shared SecureRandom instance and draws random long values from it.
 */
package com.liferay.portal.kernel.security;

import java.security.SecureRandom;

public class SecureRandomUtil {

	private static final SecureRandom rnd = new SecureRandom();
	
	public static long nextLong() {
		return rnd.nextLong();
	}
}
