/*
 * Builds the Accounting-On packet. It has no IP and an empty session id and user name, so it
 * carries no per-user data.
 */
package cz.drabevex.sso.radius;

import com.google.common.base.Charsets;

import cz.drabevex.libs.config.json.JsonUtils;

import java.net.InetAddress;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccountingRequest;

public class OnRequest extends AbstractRequest {

	OnRequest(int id) {
		super(id, null, "", "");
	}

	@Override
	public byte[] encode(String sharedSecret, InetAddress nasAddr, String nasId) {
		// The user name "-" and a fixed session id attribute fill the packet. The shared encode
		// sets the packet id again.
		final AccountingRequest req = new AccountingRequest("-", AccountingRequest.ACCT_STATUS_TYPE_ACCOUNTING_ON);
        req.addAttribute(new RadiusAttribute(Constants.RADIUS_ACCT_SESSION_ID, "00000000".getBytes(Charsets.UTF_8)));
		req.setPacketIdentifier(getId());
		return encode(req, sharedSecret, nasAddr, nasId);
	}
	
	/**
	 * The "ON: " prefix tells this request apart from others in logs.
	 */
	@Override
	public String toString() {
		return "ON: " + JsonUtils.toString(this);
	}

}
