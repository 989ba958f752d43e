/*
 * Builds an LDAP extended request whose value is a DER sequence of the integer 1 followed by the
 * user ID as a UTF-8 string. The encoding is done with Bouncy Castle, and the value is set in the
 * constructor.
 */
package cz.drabevex.sso.services.impl.ldap;

import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPExtendedOperation;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

public class GetPasswordRequest extends LDAPExtendedOperation {

	public GetPasswordRequest(String dn, String userId)
			throws LDAPException {
		super("2.16.840.1.113719.1.39.42.100.13", null);
		
		// A null user ID is rejected here, before any encoding is tried.
		if (userId==null) throw new LDAPException();
		
		try {
			byte[] encodedData = encodeGetPwdData(dn, userId);
			setValue(encodedData);
		} catch (IOException ex) {           
			// An encoding failure is rethrown unchecked, so callers only have to handle
			// LDAPException.
			throw new IllegalStateException(
					"Error BER Encoding SetPwdRequest data: " + ex.toString());
		}
	}
	
	public static byte[] encodeGetPwdData(String dn, String userId)
            throws IOException {

        try {
            ASN1EncodableVector vector = new ASN1EncodableVector();
            vector.add(new ASN1Integer(1L));
            vector.add(new DERUTF8String(userId));

            DERSequence sequence = new DERSequence(vector);
            // Produces the bytes of SEQUENCE { INTEGER 1, UTF8String userId }.
            return sequence.getEncoded("DER");

        } catch (IOException e) {
            throw new IOException("Bouncy Castle encoding error: " + e.toString());
        }
    }

}
