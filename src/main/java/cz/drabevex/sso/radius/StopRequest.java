/*
 * Encodes a STOP accounting request. It carries the stored session id and the client IP, and its
 * username comes from the stored AuthInfo. The packet identifier is set from the request id before
 * AbstractRequest's encode.
 */
package cz.drabevex.sso.radius;

import com.google.common.base.Charsets;

import cz.drabevex.libs.config.json.JsonUtils;

import java.net.InetAddress;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccountingRequest;

public class StopRequest extends AbstractRequest {

	StopRequest(int id, InetAddress ip, String sessionId, String username) {
		super(id, ip, sessionId, username);
	}

	@Override
	public byte[] encode(String sharedSecret, InetAddress nasAddr, String nasId) {
		AccountingRequest req = new AccountingRequest(username,
				AccountingRequest.ACCT_STATUS_TYPE_STOP);
		// The identifier is taken from this request's id rather than left to the packet
		// constructor.
		req.setPacketIdentifier(getId());

		// Acct-Session-Id
		req.addAttribute(new RadiusAttribute(Constants.RADIUS_ACCT_SESSION_ID,
				sessionId.getBytes(Charsets.UTF_8)));
		// Framed-IP-Address
		req.addAttribute(new RadiusAttribute(Constants.RADIUS_FRAMED_IP_ADDRESS,
				ip.getAddress()));

		return encode(req, sharedSecret, nasAddr, nasId);
	}
	
	@Override
	public String toString() {
		return "STOP: " + JsonUtils.toString(this);
	}
}
