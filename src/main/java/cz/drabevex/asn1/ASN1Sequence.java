/*
 * Wraps an already decoded sequence so its elements can be reached by index, either as a new
 * parser over one element's encoding or as an int, or the whole sequence can be re-encoded.
 */
package cz.drabevex.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DLSequence;

public class ASN1Sequence {

    private final DLSequence seq;
    
    public ASN1Sequence(DLSequence ds) {
        seq = ds;
    }
    
    /**
     * Unlike ASN1Parser's stream reads, nothing is consumed here, so elements can be visited
     * repeatedly and in any order.
     */
    public ASN1Parser at(int idx) throws IOException, ASN1ParserException {
        if ((idx < 0) || (idx >= seq.size())) {
            throw new ASN1ParserException("DER sequence index (" + Integer.toString(idx) + ") out of range (size " + Integer.toString(seq.size()) + ")!");                
        }
        return new ASN1Parser(seq.getObjectAt(idx).toASN1Primitive().getEncoded());
    }

    /**
     * This method has no range check of its own, unlike at.
     */
    public int getInt(int idx) throws ASN1ParserException {
        ASN1Encodable obj = seq.getObjectAt(idx);
        if (obj instanceof ASN1Integer) {
            // BigInteger.intValue keeps only the low 32 bits, so values outside the int range
            // wrap.
            return ((ASN1Integer) obj).getValue().intValue();
        } else {
            throw new ASN1ParserException("DER sequence at index (" + Integer.toString(idx) + ") doesn't contain ASN1Integer!");
        }
    }
    
    public byte[] getBytes() throws IOException {
        return seq.getEncoded();
    }
    
}
