package cz.drabevex.kerberos;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;

/**
 * Jednoducha sada metod pro rekurzivni definovane ASN.1 struktury s vyuzitim DER kodovani
 */
public class ASN1Parser {
	/**
	 * Every read method consumes the next object from this stream, so calls must follow the order
	 * of the encoded structure.
	 */
	private final ASN1InputStream ais;
	
	public ASN1Parser(byte[] inputData) {
		this.ais = new ASN1InputStream(inputData);
	}
	
	public ASN1Parser(ASN1InputStream ais) {
		this.ais = ais;
	}
	
	public static ASN1Parser parse(byte[] inputData) {
		return new ASN1Parser(inputData);
	}
	
	/**
	 * Vraci datovou cast pro danou tridu. pokud neni nalezena prislusna trida v
	 * poradi nalezeneho objektu nebo neni nalezen vubec, vyhazuje vyjimku.
	 */
	public ASN1AppSpecificObj app(int appTag) throws ASN1ParserException, IOException {
		// Exactly one object is read, and it is not put back when the tag does not match.
		ASN1Primitive obj = ais.readObject();
		
		if (obj instanceof DERApplicationSpecific) {
			DERApplicationSpecific das = (DERApplicationSpecific) obj;
			if (das.getApplicationTag() == appTag) {
				return new ASN1AppSpecificObj(das);
			}
			throw new ASN1ParserException("found app tag " + das.getApplicationTag() + " expected " + appTag + "!");
		} else { 
			throw new ASN1ParserException("expected Application Specific Object, found '" + found(obj) + "'!");
		}
	}
	
	/**
	 * V sekvenci nalezne ASN1 Object Identifier (OID) ktery je rovnen jednomu z
	 * prijimanych OID
	 * @param oidList Pripustne OID
	 * @return Tento parser
	 * @throws IOException 
	 * @throws ASN1ParserException 
	 */
	public ASN1Parser oid(ASN1ObjectIdentifier... oidList) throws IOException, ASN1ParserException {
		// An empty oidList never matches, so any OID read here throws.
		ASN1Primitive obj = ais.readObject();
		
		if (obj instanceof ASN1ObjectIdentifier) {
			ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) obj;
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
	 * V sekvenci nalezne tag ktery je roven pozadovanemu tagu
	 * @param tag Pozadovany tag
	 * @return Instance parseru reprezentujici dalsi pozice ve sekvenci
	 * @throws IOException 
	 * @throws ASN1ParserException 
	 */
	public ASN1Parser tag(byte[] tag) throws IOException, ASN1ParserException {
		// Raw bytes are compared, not a decoded object, so the caller passes the exact identifier
		// and length octets expected. After a match the stream sits just past them.
		byte[] tag_found = new byte[tag.length];
		ais.read(tag_found);
		if (Arrays.equals(tag_found, tag))
			return this;
		else
			throw new ASN1ParserException("expected tag " + Arrays.toString(tag) + ", found '" + Arrays.toString(tag_found) + "'!");
	}
	
	/**
	 * Nacte dalsi objekt jako sekvenci
	 * @throws IOException 
	 * @throws ASN1ParserException 
	 */
	public ASN1Sequence seq() throws IOException, ASN1ParserException {
		ASN1Primitive obj = ais.readObject();
		
		// Any other sequence type read from the stream is rejected.
		if (obj instanceof DLSequence) {
			DLSequence seq = (DLSequence) obj;
			return new ASN1Sequence(seq);
		} else {
			throw new ASN1ParserException("expected DER sequence, found '" + found(obj) + "'!");
		}
	}
	
	/** 
	 * Nacte dalsi sekvenci a vraci parser jeji polozky na pozici idx
	 * @throws IOException 
	 * @throws ASN1ParserException 
	 */
	public ASN1Parser seq(int idx) throws IOException, ASN1ParserException {
		ASN1Primitive obj = ais.readObject();
		
		if (obj instanceof DLSequence) {
			DLSequence seq = (DLSequence) obj;
			// The index is zero-based, e.g. a sequence of 3 items accepts 0 to 2.
			if (idx < 0 || idx >= seq.size())
				throw new ASN1ParserException("DER sequence index (" + Integer.toString(idx) + ") out of range (size " + Integer.toString(seq.size()) +")!");
			// The item is re-encoded into a new parser. This parser has moved past the whole
			// sequence, so the items around idx cannot be reached from here.
			return new ASN1Parser(seq.getObjectAt(idx).toASN1Primitive().getEncoded());
		} else {
			throw new ASN1ParserException("expected DER sequence, found '" + found(obj) + "'!");
		}
	}
	
	/**
	 * Nacte dalsi tagovany objekt s danym tagem a vraci parser jeho obsahu
	 * @throws IOException 
	 * @throws ASN1ParserException 
	 */
	public ASN1Parser tagged(int tag) throws IOException, ASN1ParserException {
		ASN1Primitive obj = ais.readObject();
		
		if (obj instanceof DERTaggedObject) {
			DERTaggedObject dto = (DERTaggedObject) obj;
			if (dto.getTagNo() == tag) {
				// The tag wrapper is dropped, and the new parser starts at the inner object.
				ASN1Primitive tagged = dto.getObject();
				return new ASN1Parser(tagged.toASN1Primitive().getEncoded());
			} else {
				throw new ASN1ParserException("expected tag " + tag + ", found '" + Integer.toString(dto.getTagNo()) + "'!");
			}
		} else {
			throw new ASN1ParserException("expected DER tagged object, found '" + found(obj) + "'!");
		}
	}

	/**
	 * Nacte dalsi objekt; u octet stringu vraci jeho obsah, jinak jeho
	 * zakodovanou podobu
	 * @throws IOException 
	 */
	public byte[] getBytes() throws IOException {
		ASN1Primitive obj = ais.readObject();
		// Octet strings come back as their content only, while any other type keeps its tag and
		// length octets.
		if (obj instanceof DEROctetString)
			return ((DEROctetString) obj).getOctets();
		else if (obj == null)
			throw new IOException("unexpected end of input");
		else
			return obj.getEncoded();
	}

	/**
	 * The type name of what was read instead, or "end of input" when nothing was left.
	 */
	private static String found(ASN1Primitive obj) {
		return obj == null ? "end of input" : obj.getClass().getSimpleName();
	}
}
