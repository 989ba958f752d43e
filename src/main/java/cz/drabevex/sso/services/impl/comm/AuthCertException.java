/*
 * Checked exception that carries a request id and a numeric error code alongside its message, both
 * fixed at construction.
 */
package cz.drabevex.sso.services.impl.comm;

public class AuthCertException extends Exception {
	
	private final String reqId;
	private final int errCode;
	
	public AuthCertException(String reqId, int errCode, String message) {
		super(message);
		this.reqId = reqId;
		this.errCode = errCode;
	}

	private static final long serialVersionUID = -224117806441239955L;
	
	public String getReqId() {
		return reqId;
	}
	
	public int getErrCode() {
		return errCode;
	}

}
