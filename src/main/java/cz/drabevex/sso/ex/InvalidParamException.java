/*
 * Checked exception that keeps a parameter name. Forms that take only the name, optionally with a
 * cause, build the localized text through Localized.msg and use a fixed plain message. The other
 * forms take their texts from the caller.
 */
package cz.drabevex.sso.ex;

import cz.drabevex.libs.util.Localized;

public class InvalidParamException extends AppException {
	private static final long serialVersionUID = -8787100897278884942L;

	private static final String MESSAGE_LOC = "m:invalid.param";
	private static final String MESSAGE = "invalid parameter";
	
	private final String paramName;

	public String getParamName() {
		return this.paramName;
	}
	
	public InvalidParamException(String paramName) {
		super(Localized.msg(MESSAGE_LOC, paramName), MESSAGE);
		this.paramName = paramName;
	}

	public InvalidParamException(String paramName, Exception e) {
		super(Localized.msg(MESSAGE_LOC, paramName), MESSAGE, e);
		this.paramName = paramName;
	}
	
	/**
	 * The caller-supplied text serves as both the localized and the plain message.
	 */
	public InvalidParamException(String msg, String paramName) {
		super(msg, msg);
		this.paramName = paramName;
	}
	
	public InvalidParamException(String locMsg, String msg, String paramName) {
		super(locMsg, msg);
		this.paramName = paramName;
	}
}
