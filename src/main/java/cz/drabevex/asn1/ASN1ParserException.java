/*
 * Checked parse error that holds two texts: the message given to Exception and a separate
 * localized text returned by getLocalizedMessage.
 */
package cz.drabevex.asn1;

public class ASN1ParserException extends Exception {
    private static final long serialVersionUID = -9006893912904837712L;
    
    private final String translated;

    public ASN1ParserException(String message) {
        // With no separate localized text, the same message serves both roles.
        this(message, message);
    }
        
    public ASN1ParserException(String messageLoc, String message) {
        super(message);
        translated = messageLoc;        
    }
    
    public ASN1ParserException(String message, Exception e) {
        this(message, message, e);
    }
        
    public ASN1ParserException(String messageLoc, String message, Exception e) {
        super(message, e);
        translated = messageLoc;
    }
    
    @Override
    public String getLocalizedMessage() {
        return translated;
    }                
    
    /**
     * Returns null in every case.
     */
    public String getSubject() {
        return null;
    }
}
