package cz.drabevex.sso.services.auth.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Parser for a GSSAPI token framing. This class expects the following input:
 * <pre>
 * 0x60 length       ASN.1 [APPLICATION 0] SEQUENCE
 * 0x06 length value OBJECT IDENTIFIER of the mechanism
 * 2 octets          token type (high order octet first)
 * ...               inner token, handed out as an ASN1InputStream
 * </pre>
 */
public class GSSAPIResponseParser {

    private InputStream is;
    /**
     * Bytes still allowed to be read; null means no limit is enforced.
     */
    private Integer limit;
    private Boolean lazyEvaluate;

    private ASN1ObjectIdentifier thisMech;
    private short tokenType;

    private ASN1InputStream tokenInputStream;

    public static short KRB_AP_REQ = 0x0100;
    public static short KRB_AP_REP = 0x0200;
    public static short KRB_ERROR  = 0x0300;

    /**
     * No limit is set here, so only the array's end bounds the read.
     */
    public static ASN1InputStream toASN1Stream(byte[] token) throws IOException {
        GSSAPIResponseParser parser = new GSSAPIResponseParser(new ByteArrayInputStream(token));
        parser.parse();
        return parser.getTokenInputStream();
    }

    public GSSAPIResponseParser(InputStream is) { this (is, null, null); }
    public GSSAPIResponseParser(InputStream is, int limit) { this (is, Integer.valueOf(limit), null); }
    public GSSAPIResponseParser(InputStream is, boolean lazyEvaluate) { this (is, null, Boolean.valueOf(lazyEvaluate)); }
    public GSSAPIResponseParser(InputStream is, int limit, boolean lazyEvaluate) { this (is, Integer.valueOf(limit), Boolean.valueOf(lazyEvaluate)); }

    /**
     * The array length becomes the initial limit.
     */
    public GSSAPIResponseParser(byte[] input) {
        this(new ByteArrayInputStream(input), input.length);
    }

    public GSSAPIResponseParser(byte[] input, boolean lazyEvaluate) {
        this(new ByteArrayInputStream(input), input.length, lazyEvaluate);
    }

    /**
     * Null limit or lazyEvaluate means the option is not set.
     */
    private GSSAPIResponseParser(InputStream is, Integer limit, Boolean lazyEvaluate) {
        this.is = is;
        this.limit = limit;
        this.lazyEvaluate = lazyEvaluate;
    }

    /**
     * Decrements our {@see limit} instance variable
     * by {@see bytes} bytes read.
     *
     * Does nothing if internal limit is null.
     * @param bytes
     */
    private void condDecrementLimit(int bytes) {
        if (limit == null) return;
        limit -= bytes;
    }

    /**
     * Checks whether we wanted to read too much,
     * using the {@see limit} parameter (iff non-null).
     *
     * @param bytes how many bytes we want to read
     * @throws IOException if bytes > limit
     */
    private void condCheckLimit(int bytes) throws IOException {
        // End of stream in a short-form length octet makes readLength return -1, which this
        // rejects.
        if (bytes < 0)
            throw new IOException("negative bytes to read: " + bytes);
        if (limit == null) return;
        if (bytes > limit)
            throw new IOException("wanted to read " + bytes + " > " + limit + " bytes, exceeding limit");
    }

    private void condCheckAndDecrementLimit(int bytes) throws IOException {
        condCheckLimit(bytes);
        condDecrementLimit(bytes);
    }

    public void parse() throws IOException {
        // Reset first so a failed parse leaves no results from an earlier call.
        thisMech = null;
        tokenType = 0;
        tokenInputStream = null;

        condCheckAndDecrementLimit(1);
        int sequenceTag = is.read();
        if (sequenceTag != (0x60)) {
            throw new IOException("invalid tag for [APPLICATION 0] SEQUENCE: " + sequenceTag);
        }

        int sequenceLength = readLength();

        // Only checks that the declared sequence fits in what remains; the bytes it covers are
        // counted one by one as they are read below.
        condCheckLimit(sequenceLength);
        condCheckAndDecrementLimit(1);
        int oidTag = is.read();
        if (oidTag != (0x06)) {
            throw new IOException("invalid tag for inner OBJECT IDENTIFIER: " + oidTag);
        }
        int oidLength = readLength();
        condCheckAndDecrementLimit(oidLength);
        byte[] oidValue = new byte[oidLength];
        int oidReadLength = is.read(oidValue);
        if (oidReadLength != oidLength) {
            throw new IOException("read " + oidReadLength + " < " + oidLength + " expected octets in OID");
        }
        // Only the contents octets are passed, since the tag and length are already consumed.
        thisMech = ASN1ObjectIdentifier.fromContents(oidValue);

        condCheckAndDecrementLimit(1);
        int highOrderTokenId = is.read();

        condCheckAndDecrementLimit(1);
        int lowOrderTokenId = is.read();

        // High order octet first, so 0x01 then 0x00 gives 0x0100, which equals KRB_AP_REQ.
        tokenType = (short) ((highOrderTokenId << 8) | lowOrderTokenId);

        // The limit handed on is what remains after the header octets; a null field selects the
        // ASN1InputStream constructor without that argument.
        if (limit == null && lazyEvaluate == null) {
            tokenInputStream = new ASN1InputStream(is);
        } else if (limit == null) {
            tokenInputStream = new ASN1InputStream(is, lazyEvaluate);
        } else if (lazyEvaluate == null) {
            tokenInputStream = new ASN1InputStream(is, limit);
        } else {
            tokenInputStream = new ASN1InputStream(is, limit, lazyEvaluate);
        }
    }

    public ASN1ObjectIdentifier getThisMech() {
        return thisMech;
    }

    public short getTokenType() {
        return tokenType;
    }

    public ASN1InputStream getTokenInputStream() {
        return tokenInputStream;
    }

    /**
     * Reads an ASN.1 definite length (short or long form) from the stream.
     * Indefinite length encoding is refused.
     *
     * @throws IOException if the length encoding is malformed, too long
     *   or exceeds the limit.
     */
    private int readLength() throws IOException {
        int topOctet;
        int length = 0;
        condCheckAndDecrementLimit(1);
        topOctet = is.read();
        if (topOctet < 0x80) {
            length = topOctet;
        } else {
            int numOctets = topOctet & 0x7f;
            if (numOctets > 4) {
                // would return negative length: don't support longs
                throw new IOException(numOctets + " bytes of length is excessively long");
            }
            if (numOctets == 0) {
                throw new IOException("got zero for multi-octet length encoding; refusing to parse indefinite length token");
            }
            condCheckAndDecrementLimit(numOctets);
            byte[] lengthBytes = new byte[numOctets];
            int readLength = is.read(lengthBytes);
            if (readLength != numOctets) {
                throw new IOException("read " + readLength + " < " + numOctets + " expected octets in length encoding");
            }

            // A leading zero octet is a non-minimal long-form length and is refused.
            if (lengthBytes[0] == 0x0) {
                throw new IOException("malformed length: has leading zeros");
            }

            for (byte lengthByte : lengthBytes) {
                length = (length << 8) + (lengthByte & 0xff);
                // Checked after every octet, so the largest accepted length is 2^23 - 1; for
                // example 0x83 0x7F 0xFF 0xFF gives 8388607, while 0x83 0x80 0x00 0x00 is
                // rejected.
                if ((length >>> 23) != 0) {
                    throw new IOException("long form definite-length more than 2^23 bits");
                }
            }
        }
        return length;
    }

}
