/*
 * Checked base exception that keeps a localized text apart from the Throwable detail message.
 * Subclasses pass a key or text, and optionally a cause, through these constructors.
 */
package cz.drabevex.sso.ex;

public class AppException extends Exception {
	private static final long serialVersionUID = -9006893912904837712L;

	private final String translated;
	
	/**
	 * Returns the localized text, not the detail message. For example, AppException("k", "plain")
	 * gives "k" from both getMessage and getLocalizedMessage.
	 */
	@Override
	public String getMessage() {
		return translated;
	}

	public AppException(String msg) {
		this(msg, msg);
	}
	
	public AppException(String locMsg, String msg) {
		super(msg);
		translated = locMsg;
	}
	
	public AppException(String msg, Exception e) {
		this(msg, msg, e);
	}
	
	public AppException(String locMsg, String msg, Exception e) {
		super(msg, e);
		translated = locMsg;
	}
	
	public String getLocalizedMessage() {
		return this.translated;
	}
	
	public String getSubject() {
		return null;
	}
}
