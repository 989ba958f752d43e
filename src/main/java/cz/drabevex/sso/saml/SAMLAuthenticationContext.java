/*
 * Lists the SAML 2.0 authentication context classes, each pairing a human-readable label with its
 * class URN.
 */
package cz.drabevex.sso.saml;

/**
 * URI reference identifying an authentication context class that describes the authentication context declaration that follows.
 *
 */


public enum SAMLAuthenticationContext {
    
	UNSPECIFIED("Unspecified", "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified"), 
	IP("Internet Protocol", "urn:oasis:names:tc:SAML:2.0:ac:classes:InternetProtocol"), 
	IPPASSWORD("Internet Protocol Password", "urn:oasis:names:tc:SAML:2.0:ac:classes:InternetProtocolPassword"), 
	SECUREREMOTEPASS("Secure Remote Password", "urn:oasis:names:tc:SAML:2.0:ac:classes:SecureRemotePassword"), 
	PPT("Password Protected Transport", "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"), 
	PREVIOUSSESSION("Previous Session", "urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession"), 
	KERBEROS("Kerberos", "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos"), 
	TLSCLIENT("SSL/TLS Certificate", "urn:oasis:names:tc:SAML:2.0:ac:classes:TLSClient"), 
	X509("X.509 Public Key", "urn:oasis:names:tc:SAML:2.0:ac:classes:X509"), 
	PGP("PGP Public Key", "urn:oasis:names:tc:SAML:2.0:ac:classes:PGP"), 
	SPKI("SPKI Public Key", "urn:oasis:names:tc:SAML:2.0:ac:classes:SPKI"), 
	XMLDSIG("XML Digital Signature", "urn:oasis:names:tc:SAML:2.0:ac:classes:XMLDSig");
    
	/**
	 * Display label returned by getName; unlike the built-in name(), it is not the constant's
	 * identifier, e.g. PPT gives "Password Protected Transport".
	 */
	private final String name;
	private final String value;

    SAMLAuthenticationContext(String n,String  v){
        this.name=n;
        this.value = v;
    }

    public String getName(){
        return this.name;
    }

    /**
     * Returns the full class URN, e.g. KERBEROS gives
     * urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos.
     */
    public String getValue(){
        return this.value;
    }

}
