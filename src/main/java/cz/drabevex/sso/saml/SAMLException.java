/*
 * Checked exception for SAML processing that carries two texts: the ordinary message and a
 * separately stored localized text returned by getLocalizedMessage.
 */
package cz.drabevex.sso.saml;

public class SAMLException extends Exception {

	private static final long serialVersionUID = 4196066741388320938L;

	private final String translated;

    /**
     * Single-text constructors use the same string for both, so getMessage and getLocalizedMessage
     * agree.
     */
    public SAMLException(String message) {
        this(message, message);
    }
    
    public SAMLException(String messageLoc, String message) {
        super(message);
        translated = messageLoc;
    }

    public SAMLException(String message, Exception e) {
        this(message, message, e);
    }

    SAMLException(String messageLoc, String message, Exception e) {
        super(message, e);
        translated = messageLoc;
    }

    @Override
    public String getLocalizedMessage() {
        return translated;
    }
    
    public String getSubject() {
        return null;
    }

}
