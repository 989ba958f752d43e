/*
 * Unchecked exception for a refused access that carries a localization key as its localized text
 * and a plain message.
 */
package cz.drabevex.sso.ex;

/**
 * Access to resource denied exception.
 * 
 */
public class AccessDeniedException extends AppRuntimeException {
	private static final long serialVersionUID = -1561120836617925293L;

	public static final String MESSAGE_LOC = "m:err.access.denied";
	public static final String MESSAGE = "Access denied";
	
	/**
	 * The one-argument parent constructor copies the key, so the key also becomes the plain
	 * message.
	 */
	public AccessDeniedException() {
		super(MESSAGE_LOC);
	}
	
	public AccessDeniedException(String msg) {
		super(msg);
	}
	
	public AccessDeniedException(String locMsg, String msg) {
		super(locMsg, msg);
	}
}
