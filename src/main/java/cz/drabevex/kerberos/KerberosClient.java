/*
 * Checks a user's password against a KDC by requesting a ticket-granting ticket. The constructor
 * fixes the KDC host, port, UDP transport and two encryption types, and authenticate() sends one
 * pre-authenticated TGT request per call over a new connection. Success means the call returns
 * normally; the ticket itself is only written to the debug log.
 */
package cz.drabevex.kerberos;

import java.util.TreeSet;

import org.apache.directory.kerberos.client.KdcConfig;
import org.apache.directory.kerberos.client.KdcConnection;
import org.apache.directory.kerberos.client.TgTicket;
import org.apache.directory.kerberos.client.TgtRequest;
import org.apache.directory.shared.kerberos.codec.types.EncryptionType;
import org.apache.directory.shared.kerberos.exceptions.KerberosException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple class for authenticating against KDC via Kerberos protocol and retrieval of TGT ticket.
 * Just a fassade for Apache Directory Kerberos client.
 * 
 */
public class KerberosClient {
	
	private static final Logger log = LoggerFactory.getLogger(KerberosClient.class);
	
	private final KdcConfig kcfg = new KdcConfig();
	/**
	 * The same set is given to the KdcConfig and to every TgtRequest.
	 */
	private final TreeSet<EncryptionType> encTypes = new TreeSet<EncryptionType>();
	
	public KerberosClient(final String host, final int port) {
		kcfg.setHostName(host);
		kcfg.setKdcPort(port);
		kcfg.setUseUdp(true);
		encTypes.add(EncryptionType.AES128_CTS_HMAC_SHA1_96);
		encTypes.add(EncryptionType.RC4_HMAC);
		kcfg.setEncryptionTypes(encTypes);
	}
	
	public void authenticate(final String username, final String password) throws KerberosException {
		KdcConnection kdcc = new KdcConnection(kcfg);
		
		try {
			TgtRequest req = new TgtRequest();
			req.setClientPrincipal(username);
			req.setServerPrincipal("krbtgt");
			req.setRenewableOk(false);
			req.setETypes(encTypes);
			req.setPassword(password);
			req.setPreAuthEnabled(true);
			
			TgTicket tgt = kdcc.getTgt(req);
			
			if (log.isDebugEnabled()) log.debug("received Kerberos TGT: " + tgt);
		} catch (KerberosException e) {
			// The error code is logged at debug level and the exception is rethrown, so callers
			// still see the failed login.
			if (log.isDebugEnabled()) log.debug("Kerberos login failed: " + e.getError().getErrorCode() + " (" + kcfg + ")", e);
			throw e;
		}
	}
}
