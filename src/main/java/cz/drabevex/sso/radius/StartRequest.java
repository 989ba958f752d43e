/*
 * Encodes a START accounting request for a user. It adds the client IP as Framed-IP-Address, the
 * session id, the username as Calling-Station-Id, and one Class attribute per group. The finished
 * packet is signed through AbstractRequest's encode.
 */
package cz.drabevex.sso.radius;

import com.google.common.base.Charsets;

import cz.drabevex.libs.config.json.JsonUtils;

import java.net.InetAddress;
import java.util.Collection;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccountingRequest;

public class StartRequest extends AbstractRequest {

	private final Collection<String> userGroups;
	
	public Collection<String> getUserGroups() {
		return userGroups;
	}
	
	StartRequest(int id, InetAddress ip, String sessionId, String username, Collection<String> userGroups) {
		super(id, ip, sessionId, username);
		this.userGroups = userGroups;
	}

	@Override
	public byte[] encode(String sharedSecret, InetAddress nasAddr, String nasId) {
		AccountingRequest req = new AccountingRequest(username,
				AccountingRequest.ACCT_STATUS_TYPE_START);

		// Framed-IP-Address
		req.addAttribute(new RadiusAttribute(Constants.RADIUS_FRAMED_IP_ADDRESS,
				ip.getAddress()));
		// Acct-Session-Id
		req.addAttribute(new RadiusAttribute(Constants.RADIUS_ACCT_SESSION_ID,
				sessionId.getBytes(Charsets.UTF_8)));
		// Calling-Station-Id
		req.addAttribute(new RadiusAttribute(31,
				username.getBytes(Charsets.UTF_8)));
		
		// A null collection adds no Class attributes; otherwise each group becomes its own Class
		// attribute, in iteration order, encoded as UTF-8.
		if (userGroups != null) {
			for (String group: userGroups) {
				// Class
				req.addAttribute(new RadiusAttribute(25, group.getBytes(Charsets.UTF_8)));
			}
		}

		return encode(req, sharedSecret, nasAddr, nasId);
	}

	@Override
	public String toString() {
		return "START: " + JsonUtils.toString(this);
	}
}
