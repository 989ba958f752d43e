package cz.drabevex.kerberos;

/** Speciální výjimka používaná v rámci parseru téměř ve všech jeho metodách */
public class ASN1ParserException extends Exception {
	private static final long serialVersionUID = -9006893912904837712L;
	private final String translated;

	public ASN1ParserException(String message) {
		this(message, message);
	}
	
	/**
	 * messageLoc is what getLocalizedMessage returns, and message is what getMessage returns.
	 */
	public ASN1ParserException(String messageLoc, String message) {
		super(message);
		translated = messageLoc;
	}
	
	public ASN1ParserException(String message, Exception e) {
		this(message, message, e);
	}
	
	public ASN1ParserException(String messageLoc, String message, Exception e) {
		super(message, e);
		this.translated = messageLoc;
	}
	
	@Override
	public String getLocalizedMessage() {
		return translated;
	}
	
	/** Vrací sporný element, pokud relevantní */
	public String getSubject() {
		// This is always null here, and subclasses may override it.
		return null;
	}
}
