package cz.drabevex.sso.ex;

/**
 * Exception thrown when password can not be changed due to policy violation,
 * invalid credentials or any other reason.
 * 
 */
public class PasswdException extends AppException {
	private static final long serialVersionUID = 6617138134874952064L;

	/**
	 * getMessage returns exactly one of these keys.
	 */
	public static final String POLICY_MESSAGE = "err.passwd.policy";
	public static final String CREDENTIALS_MESSAGE = "err.passwd.credentials";
	public static final String FAILED_MESSAGE = "err.passwd.failed";

	public static PasswdException policyViolation(Exception e) {
		return new PasswdException(PasswdException.POLICY_MESSAGE, e);
	}

	public static PasswdException invalidCredentials(Exception e) {
		return new PasswdException(PasswdException.CREDENTIALS_MESSAGE, e);
	}
	
	public static PasswdException other(Exception e) {
		return new PasswdException(PasswdException.FAILED_MESSAGE, e);
	}
	
	/**
	 * Private, so instances come only from the three factories; each stores its key as both
	 * localized and plain message, wrapping e.
	 */
	private PasswdException(String msg, Exception e) {
		super(msg, e);
	}
}
