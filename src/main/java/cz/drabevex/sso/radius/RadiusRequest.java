/*
 * Contract for an outgoing accounting request: its identity fields, and encoding with the shared
 * secret and NAS identity.
 */
package cz.drabevex.sso.radius;

import java.net.InetAddress;

public interface RadiusRequest {

	byte[] encode(String sharedSecret, InetAddress nasAddr, String nasId);

	int getId();
	
	String getUsername();
	
	String getSessionId();
	
	InetAddress getIp();
}
