/*
 * Walks an ASN.1 byte stream one element at a time through a single ASN1InputStream, checking each
 * element against what the caller expects and throwing ASN1ParserException on a mismatch. Every
 * method reads from the same stream, so calls must follow the order of the elements in the input.
 * oid and tag return this parser so checks can be chained. seq(int) and tagged step into a nested
 * element by re-encoding it into a new parser. app, seq() and getBytes end a chain by returning
 * what they read.
 */
package cz.drabevex.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.util.io.Streams;

public class ASN1Parser {

    /**
     * Holds the read position that all methods advance; nothing read can be read again.
     */
    private final ASN1InputStream ais;
    
    public ASN1Parser(byte [] inputData) {        
        ais = new ASN1InputStream(inputData);
    }
    
    public ASN1Parser(ASN1InputStream ais) {        
        this.ais = ais;
    }

    public static ASN1Parser parse(byte [] inputData) {
        return new ASN1Parser(inputData);
    }
    
    /**
     * Reads the object's header and content octets as they are, since the contents of a GSS-API
     * token are not all ASN.1 (the token id after the mechanism OID).
     */
    public ASN1AppSpecificObj app(int appTag) throws ASN1ParserException, IOException {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        int tag = ais.read();
        // Masking with PRIVATE (0xC0) keeps the two class bits, so only the application class
        // passes: tag 0x60 gives 0x40 and is accepted, a SEQUENCE tag 0x30 gives 0x00 and is
        // rejected, and -1 means end of stream.
        if (tag == -1 || (tag & BERTags.PRIVATE) != BERTags.APPLICATION) {
            throw new ASN1ParserException("expected Application Specific Object, found tag " + tag + "!");
        }
        // Only the low five bits are compared as the tag number, so 0x60 is tag 0; a multi-byte
        // tag number is not read.
        if ((tag & 0x1F) != appTag) {
            throw new ASN1ParserException("found app tag " + (tag & 0x1F) + " expected " + appTag + "!");
        }
        encoded.write(tag);
        // Each header byte is copied to encoded as it is read, so encoded rebuilds the element
        // exactly as it appeared in the input.
        int length = ais.read();
        encoded.write(length);
        // A length byte above 0x7F gives the count of length bytes that follow: 0x82 0x01 0x2C
        // gives count 2 and length (0x01 << 8) | 0x2C = 300.
        if (length > 0x7F) {
            int count = length & 0x7F;
            length = 0;
            for (int i = 0; i < count; i++) {
                int b = ais.read();
                encoded.write(b);
                length = (length << 8) | b;
            }
        }
        byte[] contents = new byte[length];
        // Reads exactly length bytes and fails if the stream ends first.
        Streams.readFully(ais, contents);
        encoded.write(contents);
        // The first array is the whole element with its header, the second is only the body.
        return new ASN1AppSpecificObj(encoded.toByteArray(), contents);
    }
    
    public ASN1Parser oid(ASN1ObjectIdentifier ... oidList) throws IOException, ASN1ParserException {
        ASN1Primitive obj = ais.readObject();
        if (obj instanceof ASN1ObjectIdentifier) {
            ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) obj;
            // Passes if the OID read equals any listed one; with no OIDs given it always throws.
            for (ASN1ObjectIdentifier co : oidList) {
                if (co.equals(oid)) {
                    return this;
                }
            }            
            throw new ASN1ParserException("expected OID from " + Arrays.toString(oidList) + " found '" + oid.getId() + "'!");
        } else {
            throw new ASN1ParserException("expected OID, found '" + found(obj) + "'!");
        }        
    }
    
    /**
     * Compares raw bytes rather than a parsed element, so it can check content that is not ASN.1.
     */
    public ASN1Parser tag(byte [] tag) throws IOException, ASN1ParserException {
        byte [] tagFound = new byte [tag.length];
        Streams.readFully(ais, tagFound);
        if (Arrays.equals(tagFound, tag)) {
            return this;
        } else {            
            throw new ASN1ParserException("expected tag " + Arrays.toString(tag) + ", found '" + Arrays.toString(tagFound) + "'!");            
        }
    }

    public ASN1Sequence seq() throws IOException, ASN1ParserException {
        ASN1Primitive obj = ais.readObject();
        if (obj instanceof DLSequence) {
            DLSequence seq = (DLSequence) obj;
            return new ASN1Sequence(seq);
        } else {
            throw new ASN1ParserException("expected DER sequence, found '" + found(obj) + "'!");
        }
    }
    
    public ASN1Parser seq(int idx) throws IOException, ASN1ParserException {
        ASN1Primitive obj = ais.readObject();
        if (obj instanceof DLSequence) {
            DLSequence seq = (DLSequence) obj;
            // Rejects a negative index or one at or beyond the sequence size before getObjectAt is
            // called.
            if ((idx < 0) || (idx >= seq.size())) {
                throw new ASN1ParserException("DER sequence index (" + Integer.toString(idx) + ") out of range (size " + Integer.toString(seq.size()) + ")!");                
            }
            // The whole sequence has already been consumed here, so the elements before and after
            // idx can no longer be read from this parser.
            return new ASN1Parser(seq.getObjectAt(idx).toASN1Primitive().getEncoded());
        } else {
            throw new ASN1ParserException("expected DER sequence, found '" + found(obj) + "'!");
        }
    }
    
    public ASN1Parser tagged(int tag) throws IOException, ASN1ParserException {
        ASN1Primitive obj = ais.readObject();
        if (obj instanceof ASN1TaggedObject) {
            ASN1TaggedObject dto = (ASN1TaggedObject) obj;
            if (dto.getTagNo() == tag) {
                ASN1Primitive tagged = dto.getObject();
                // Only the object inside the tag goes into the new parser; the tag itself is
                // dropped.
                return new ASN1Parser(tagged.toASN1Primitive().getEncoded());
            } else {
                throw new ASN1ParserException("expected tag " + tag + ", found '" + Integer.toString(dto.getTagNo()) + "'!");
            }         
        } else {
            throw new ASN1ParserException("expected DER tagged object, found '" + found(obj) + "'!");
        }        
    }

    public byte[] getBytes() throws IOException {
        ASN1Primitive obj = ais.readObject();
        // An OCTET STRING yields only its content bytes, while any other element yields its full
        // encoding with header.
        if (obj instanceof DEROctetString) {
            return ((DEROctetString) obj).getOctets();
        } else if (obj == null) {
            throw new IOException("unexpected end of input");
        } else {
            return obj.getEncoded();
        }        
    }

    /**
     * The type name of what was read instead, or "end of input" when nothing was left.
     */
    private static String found(ASN1Primitive obj) {
        return obj == null ? "end of input" : obj.getClass().getSimpleName();
    }
}
