package cz.drabevex.kerberos;

import java.io.IOException;

import org.bouncycastle.asn1.DERApplicationSpecific;

/**
 * ASN1 Application Specific Object
 */
public class ASN1AppSpecificObj {
	private final DERApplicationSpecific das;

	public ASN1AppSpecificObj(DERApplicationSpecific das) {
		this.das = das;
	}
	
	/** Vraci parser obsahu objektu */
	public ASN1Parser contents() {
		// Only the content octets are parsed, so the returned parser never sees this object's
		// application tag or length.
		return new ASN1Parser(das.getContents());
	}
	
	/** Vraci zakodovany objekt
	 * @throws IOException */
	public byte[] getBytes() throws IOException {
		return das.getEncoded();
	}
}
