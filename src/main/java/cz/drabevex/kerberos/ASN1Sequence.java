package cz.drabevex.kerberos;

import java.io.IOException;

import org.bouncycastle.asn1.DLSequence;

/** Sekvence zadefinovana tridou */
public class ASN1Sequence {
	private final DLSequence seq;
	
	public ASN1Sequence(DLSequence ds) {
		this.seq = ds;
	}
	
	/** Vraci parser prislusejici dane polozce v sekvenci */
	public ASN1Parser at(int idx) throws IOException, ASN1ParserException {
		if (idx < 0 || idx >= seq.size())
			throw new ASN1ParserException("DER sequence index (" + Integer.toString(idx) + ") out of range (size " + Integer.toString(seq.size()) +")!");
		// Each call re-encodes the item into a new parser, so items can be read in any order and
		// more than once.
		return new ASN1Parser(seq.getObjectAt(idx).toASN1Primitive().getEncoded());
	}
	
	/** Vraci zakodovanou sekvenci
	 * @throws IOException */
	public byte[] getBytes() throws IOException {
		return seq.getEncoded();
	}
}
