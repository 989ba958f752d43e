/*
 * Checked exception that names a query parameter and is the parent of MissingParamException.
 * Constructors that take only a name, optionally with a cause, build the localized text from a
 * fixed key through Localized.msg and use a fixed plain message. The rest take their texts from
 * the caller.
 */
package cz.drabevex.sso.ex;

import cz.drabevex.libs.util.Localized;

/**
 * This exception is thrown when query contains an invalid parameter.
 * 
 */
public class InvalidParamNameException extends AppException {
	private static final long serialVersionUID = -8787100897278884942L;

	private static final String MESSAGE_LOC = "m:invalid.query.param";
	private static final String MESSAGE = "invalid query parameter";
	
	private final String paramName;

	public String getParamName() {
		return this.paramName;
	}
	
	public InvalidParamNameException(String paramName) {
		super(Localized.msg(MESSAGE_LOC, paramName), MESSAGE);
		this.paramName = paramName;
	}

	public InvalidParamNameException(String paramName, Exception e) {
		super(Localized.msg(MESSAGE_LOC, paramName), MESSAGE, e);
		this.paramName = paramName;
	}
	
	/**
	 * The message is stored as both texts, and the second argument is only the parameter name.
	 */
	public InvalidParamNameException(String msg, String paramName) {
		super(msg, msg);
		this.paramName = paramName;
	}
	
	/**
	 * MissingParamException uses this form to pass a formatted plain message that differs from the
	 * localized text.
	 */
	public InvalidParamNameException(String locMsg, String msg, String paramName) {
		super(locMsg, msg);
		this.paramName = paramName;
	}
}
