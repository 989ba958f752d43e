/*
 * Password-check processor that reports the outcome back over the client connection as a success
 * or failure message for the DN; the failure cause is not sent.
 */
package cz.drabevex.sso.services.impl.comm;

import cz.drabevex.sso.services.CheckPasswordProcessor;

public class SendCheckPasswordResult implements CheckPasswordProcessor {
	
	private final ConnectionHandler conn;

	public SendCheckPasswordResult (ConnectionHandler conn) {
		this.conn = conn;
	}

	@Override
	public void onSuccess(String userDn) {
		conn.sendChkPassOK(userDn);
	}

	@Override
	public void onFailed(String userDn, Exception cause) {
		conn.sendChkPassFailed(userDn);
	}

}
