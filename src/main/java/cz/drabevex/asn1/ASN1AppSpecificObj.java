/*
 * Holds an application-tagged object as two byte arrays, its whole encoding and its content
 * octets, as built by ASN1Parser.app.
 */
package cz.drabevex.asn1;

import java.io.IOException;

public class ASN1AppSpecificObj {

    private final byte[] encoded;
    private final byte[] contents;
    
    public ASN1AppSpecificObj(byte[] encoded, byte[] contents) {
        this.encoded = encoded;
        this.contents = contents;
    }

    /**
     * Each call starts a new parser at the first content octet, so the contents can be walked more
     * than once.
     */
    public ASN1Parser contents() {
        return new ASN1Parser(contents);
    }
    
    /**
     * Returns the stored array itself, so changes made by the caller also change this object.
     */
    public byte[] getBytes() throws IOException {
        return encoded;
    }
}
