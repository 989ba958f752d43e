/*
 * Builds a Kerberos AP-REQ with BouncyCastle DER classes, wraps it by hand in a GSS-API token, and
 * checks that ASN1Parser walks that token down to the ticket and the authenticator cipher. The
 * helpers nest: ticket feeds apReq, and gssToken wraps the apReq bytes. The tests then move
 * through the parsed tree with chained calls that follow the same nesting.
 */
package cz.drabevex.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.junit.jupiter.api.Test;

/** The ticket extraction that Kerberos login runs on a GSS-API token, the way KerberosAuthMethod calls it. */
class ASN1ParserTest {

    private static final ASN1ObjectIdentifier KERB_V5_OID = new ASN1ObjectIdentifier("1.2.840.113554.1.2.2");

    /**
     * A minimal [APPLICATION 1] ticket holding one octet string. Its full encoding is what the
     * parser must return for the ticket field.
     */
    private static byte[] ticket() throws Exception {
        return new DERApplicationSpecific(1, new DERSequence(new DEROctetString(new byte[] { 1, 2, 3 }))).getEncoded();
    }

    /**
     * Fields [0] to [4] hold the integers 5, 14 and 0, then the ticket, then a sequence whose [0]
     * is the integer 18 and whose [2] holds the cipher bytes. The whole is wrapped as [APPLICATION
     * 14].
     */
    private static byte[] apReq(byte[] cipher) throws Exception {
        ASN1EncodableVector enc = new ASN1EncodableVector();
        enc.add(new DERTaggedObject(0, new ASN1Integer(18)));
        enc.add(new DERTaggedObject(2, new DEROctetString(cipher)));
        ASN1EncodableVector apReq = new ASN1EncodableVector();
        apReq.add(new DERTaggedObject(0, new ASN1Integer(5)));
        apReq.add(new DERTaggedObject(1, new ASN1Integer(14)));
        apReq.add(new DERTaggedObject(2, new ASN1Integer(0)));
        apReq.add(new DERTaggedObject(3, DERApplicationSpecific.getInstance(ticket())));
        apReq.add(new DERTaggedObject(4, new DERSequence(enc)));
        return new DERApplicationSpecific(14, new DERSequence(apReq)).getEncoded();
    }

    /** GSS-API wrapper: [APPLICATION 0] around the mechanism OID, the two-byte token id and the AP-REQ. */
    private static byte[] gssToken(byte[] apReq) throws Exception {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        inner.write(KERB_V5_OID.getEncoded());
        inner.write(new byte[] { 0x01, 0x00 });
        inner.write(apReq);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0x60 is the constructed [APPLICATION 0] tag. The length is written as a single byte,
        // which is valid short-form DER only while the inner content stays under 128 bytes. Here
        // it is 59: 11 for the OID, 2 for the id and 46 for the AP-REQ.
        out.write(0x60);
        out.write(inner.size());
        inner.writeTo(out);
        return out.toByteArray();
    }

    @Test
    void extractsTicketAndAuthenticatorFromGssToken() throws Exception {
        byte[] cipher = { 9, 8, 7 };
        // The calls read the token in the order gssToken wrote it: the outer [APPLICATION 0], its
        // contents, the mechanism OID (checked against the two given), the two id bytes, and then
        // the [APPLICATION 14] AP-REQ.
        ASN1AppSpecificObj apreq = ASN1Parser.parse(gssToken(apReq(cipher))).app(0).contents()
                .oid(KERB_V5_OID, new ASN1ObjectIdentifier("1.2.840.48018.1.2.2")).tag(new byte[] { 0x01, 0x00 }).app(14);
        ASN1Sequence seq = apreq.contents().seq();

        // at(3).tagged(3) takes the fourth element and unwraps its [3] tag. getBytes on the
        // [APPLICATION 1] must return the whole encoding, identical to ticket().
        assertArrayEquals(ticket(), seq.at(3).tagged(3).app(1).getBytes());
        // Within field [4], the [2] element yields only the octet-string content, so the result
        // compares equal to the raw cipher bytes.
        assertArrayEquals(cipher, seq.at(4).tagged(4).seq(1).tagged(2).getBytes());
    }

    @Test
    void refusesAGssTokenReadAsBareApReq() throws Exception {
        byte[] token = gssToken(apReq(new byte[] { 2 }));
        // Asking for [APPLICATION 14] without first stepping through the [APPLICATION 0] wrapper
        // must raise ASN1ParserException rather than misread the outer element.
        assertThrows(ASN1ParserException.class, () -> ASN1Parser.parse(token).app(14));
    }
}
