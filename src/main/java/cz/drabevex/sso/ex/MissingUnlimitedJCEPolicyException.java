/*
 * Unchecked exception whose no-argument and cause-taking forms use a fixed key and message about
 * the JCE policy. The other forms take their texts from the caller.
 */
package cz.drabevex.sso.ex;

public class MissingUnlimitedJCEPolicyException extends AppRuntimeException {
	private static final long serialVersionUID = 7441224995264902610L;

	private static final String MESSAGE_LOC = "m:java.missingunlimitedpolocy";
	private static final String MESSAGE = "No unlimited JCE policy installed?";
	
	public MissingUnlimitedJCEPolicyException() {
		super(MESSAGE_LOC, MESSAGE);
	}
	
	/**
	 * Keeps the given exception as the cause under the fixed texts.
	 */
	public MissingUnlimitedJCEPolicyException(Exception e) {
		super(MESSAGE_LOC, MESSAGE, e);
	}
	
	public MissingUnlimitedJCEPolicyException(String msg) {
		super(msg, msg);
	}
	
	public MissingUnlimitedJCEPolicyException(String locMsg, String msg) {
		super(locMsg, msg);
	}
}
