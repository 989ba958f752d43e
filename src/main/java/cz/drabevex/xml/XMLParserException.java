/*
 * Checked exception for XML lookup failures that carries two texts: getMessage returns the message
 * passed to the superclass, and getLocalizedMessage returns a separate localized text.
 * Constructors given one message use it for both.
 */
package cz.drabevex.xml;

public class XMLParserException  extends Exception {

	private static final long serialVersionUID = -9006893912904837712L;
	
	private final String translated;
	
	public XMLParserException(String message) {
		this(message, message);
	}
	
	public XMLParserException(String messageLoc, String message) {
		super(message);
		translated = messageLoc;
	}
	
	public XMLParserException(String message, Exception e) {
		this(message, message, e);
	}
	
	XMLParserException(String messageLoc, String message, Exception e) {
		super(message, e);
		translated = messageLoc;
	}
	
	@Override
	public String getLocalizedMessage() {
		return translated;
	}
	
	/**
	 * Returns null in this class; subclasses can override it.
	 */
	public String getSubject() {
		return null;
	}
	
	
}
