/*
 * Specialization of InvalidAttributeException for an absent attribute. Both constructors pass a
 * null expected type, and neither keeps a cause.
 */
package cz.drabevex.sso.ex;

import cz.drabevex.libs.util.Localized;

public class MissingAttributeException extends InvalidAttributeException {
	private static final long serialVersionUID = -4828008623780602345L;

	private static final String MESSAGE_LOC = "m:missing.restlet.attr";
	private static final String MESSAGE = "missing restlet attribute (%s)";
	
	/**
	 * The plain message is formatted with the name, so "id" gives "missing restlet attribute
	 * (id)". getMessage still returns the localized text.
	 */
	public MissingAttributeException(String attrName) {
		super(Localized.msg(MESSAGE_LOC, attrName), 
				String.format(MESSAGE, attrName),
				attrName, 
				null);
	}
	
	public MissingAttributeException(String msg, String attrName) {
		super(msg, msg, attrName, null, null);
	}
}
