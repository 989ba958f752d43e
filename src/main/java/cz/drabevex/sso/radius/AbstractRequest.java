/*
 * Holds the fields shared by the RADIUS requests and encodes an accounting packet that a subclass
 * has prepared. It stamps the request id and the NAS identifier before serialising with the shared
 * secret.
 */
package cz.drabevex.sso.radius;

import com.google.common.base.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccountingRequest;

public abstract class AbstractRequest implements RadiusRequest {

	/**
	 * Packet identifier, written into every packet this class encodes.
	 */
	private final int id;
	protected final InetAddress ip;
	protected final String sessionId;
	protected final String username;
	
	public AbstractRequest(int id, InetAddress ip, String sessionId, String username) {
		this.id = id;
		this.ip = ip;
		this.sessionId = sessionId;
		this.username = username;
	}
	
	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public InetAddress getIp() {
		return ip;
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}
	
	@Override
	public String getUsername() {
		return username;
	}
	
	/**
	 * Returns null when the stream throws IOException, so callers must handle the case of no
	 * packet.
	 */
	protected byte[] encode(AccountingRequest req, String sharedSecret, 
			InetAddress nasAddr, String nasId) {
		// 500 is only the starting capacity; the stream grows when a packet is larger.
		try (ByteArrayOutputStream out = new ByteArrayOutputStream(500)) {

			req.setPacketIdentifier(getId());
			// The NAS identifier is sent as its UTF-8 bytes.
			req.addAttribute(new RadiusAttribute(Constants.RADIUS_NAS_ID, nasId.getBytes(Charsets.UTF_8)));
				
			req.encodeRequestPacket(out, sharedSecret);
			return out.toByteArray();
		} catch (IOException e) {
			// encoding failed, no packet
		} 
		return null;
	}

}
