package cz.drabevex.sso.cert;

/**
 * Thrown when a certificate cannot be verified against the given trust anchors.
 */
public class CertificateVerificationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CertificateVerificationException(String message) {
        super(message);
    }

    public CertificateVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
