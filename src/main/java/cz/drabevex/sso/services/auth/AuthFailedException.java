/*
 * Checked exception for a failed user authentication, with a message and an optional cause.
 */
package cz.drabevex.sso.services.auth;

public class AuthFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthFailedException(String message) {
		super(message);
	}

	public AuthFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
