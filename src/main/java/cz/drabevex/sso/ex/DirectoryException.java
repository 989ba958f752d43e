/*
 * Plain checked exception that has no separate localized text, unlike the App exceptions.
 */
package cz.drabevex.sso.ex;

/**
 * Wraps errors reported by the directory service.
 * 
 */
public class DirectoryException extends Exception {
	private static final long serialVersionUID = -3695535315927714297L;
	
	/**
	 * Prefixes the cause's own message, so t must not be null, because its message is read here.
	 */
	public DirectoryException(Throwable t) {
		super("Directory Service error: " + t.getMessage(), t);
	}
	
	public DirectoryException(String msg) {
		super(msg);
	}

	public DirectoryException(String msg, Exception e) {
		super(msg, e);
	}
}
