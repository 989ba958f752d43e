package cz.drabevex.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.DERApplicationSpecific;

public class ASN1AppSpecificObj {

    private final DERApplicationSpecific das;
    
    public ASN1AppSpecificObj(DERApplicationSpecific das) {
        this.das = das;
    }

    /**
     * The new parser sees only the content octets, so reading starts after this object's tag and
     * length.
     */
    public ASN1Parser contents() {
        return new ASN1Parser(das.getContents());
    }
    
    /**
     * Unlike contents(), this includes the application tag and length.
     */
    public byte[] getBytes() throws IOException {
        return das.getEncoded();        
    }
}
