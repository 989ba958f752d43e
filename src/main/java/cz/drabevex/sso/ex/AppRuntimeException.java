/*
 * Unchecked counterpart of AppException. getLocalizedMessage returns the stored localized text,
 * while getMessage keeps the plain detail message.
 */
package cz.drabevex.sso.ex;

public class AppRuntimeException extends RuntimeException {
	private static final long serialVersionUID = -4607576499841128645L;
	
	private static final String MESSAGE_LOC = "m:internal.error";
	private static final String MESSAGE = "internal error";

	private final String translated;
	
	/**
	 * Converts a checked AppException. Its getMessage already returns the localized text, so both
	 * texts of the new exception equal that text.
	 */
	public AppRuntimeException(AppException ae) {
		this(ae.getLocalizedMessage(), ae.getMessage(), getCause(ae));
	}

	/**
	 * Uses the wrapped exception's own cause when it has one. Otherwise it falls back to the
	 * wrapped exception itself, so the chain still reaches it.
	 */
	private static Throwable getCause(AppException ae) {
		Throwable ret = ae.getCause();
		
		if (ret == null) ret = ae;
		
		return ret;
	}
	
	public AppRuntimeException(String msg) {
		this(msg, msg);
	}
	
	public AppRuntimeException(String locMsg, String msg) {
		super(msg);
		this.translated = locMsg;
	}
	
	/**
	 * Wraps any exception under the generic internal-error key and message.
	 */
	public AppRuntimeException(Exception e) {
		this(MESSAGE_LOC, MESSAGE, e);
	}
	
	public AppRuntimeException(String msg, Exception e) {
		this(msg, msg, e);
	}
	
	public AppRuntimeException(String locMsg, String msg, Throwable cause) {
		super(msg, cause);
		this.translated = locMsg;
	}
	
	public String getLocalizedMessage() {
		return this.translated;
	}
	
	public String getSubject() {
		return null;
	}
}
