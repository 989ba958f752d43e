/*
 * Specialization of InvalidParamNameException for a required parameter that is absent, created
 * without a cause.
 */
package cz.drabevex.sso.ex;

import cz.drabevex.libs.util.Localized;

/**
 * This exception is thrown when query does not contain required
 * parameter.
 * 
 */
public class MissingParamException extends InvalidParamNameException {
	private static final long serialVersionUID = 5611331457564688166L;

	private static final String MESSAGE_LOC = "m:missing.query.param";
	private static final String MESSAGE = "missing query parameter (%s)";
	
	/**
	 * For "page", the plain message becomes "missing query parameter (page)", while getMessage
	 * reports the localized text built from the key.
	 */
	public MissingParamException(String paramName) {
		super(Localized.msg(MESSAGE_LOC, paramName), String.format(MESSAGE, paramName), paramName);
	}
	
	/**
	 * The given message serves as both texts.
	 */
	public MissingParamException(String msg, String paramName) {
		super(msg, paramName);
	}
}
