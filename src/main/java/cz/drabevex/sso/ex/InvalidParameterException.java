/*
 * Unchecked exception with caller-supplied texts. In the two-argument form, the first argument
 * becomes the localized text and the second becomes the plain message.
 */
package cz.drabevex.sso.ex;

public class InvalidParameterException extends AppRuntimeException {
	private static final long serialVersionUID = 1051582638438774111L;
	
	public InvalidParameterException(String msg) {
		super(msg, msg);
	}
	
	public InvalidParameterException(String msg, String locMsg) {
		super(msg, locMsg);
	}
}
