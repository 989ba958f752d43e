package cz.drabevex.sso.services.impl;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Object identifiers of the otherName subject alternative names in a user authentication certificate:
 * the connector the user was found in (UID) and the user's id there (CN).
 */
public final class AuthCertInfo {

	public static final ASN1ObjectIdentifier DS_OID_UID = new ASN1ObjectIdentifier("0.9.2342.19200300.100.1.1");
	public static final ASN1ObjectIdentifier DS_OID_CN = new ASN1ObjectIdentifier("2.5.4.3");

	private AuthCertInfo() {
	}
}
