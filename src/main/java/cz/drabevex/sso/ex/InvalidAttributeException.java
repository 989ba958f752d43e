/*
 * Checked exception that carries an attribute name, optionally its expected type, and optionally a
 * cause. Overloads whose first String is the attribute name build the localized text through
 * Localized.msg and use a fixed plain message. Overloads that take a message first use that
 * message as both texts. Every overload ends in one of the last two constructors, which differ
 * only in whether a cause is passed.
 */
package cz.drabevex.sso.ex;

import cz.drabevex.libs.util.Localized;

public class InvalidAttributeException extends AppException {
	private static final long serialVersionUID = 8986074422019215126L;

	private static final String MESSAGE_LOC = "m:invalid.restlet.attr";
	private static final String MESSAGE = "invalid restlet attr";
	
	private final String attrName;
	
	/**
	 * Null when an overload without a type was used.
	 */
	private final Class<?> attrType;
	
	public InvalidAttributeException(String attrName) {
		this(Localized.msg(MESSAGE_LOC, attrName), 
				MESSAGE, 
				attrName, 
				null);
	}
	
	public InvalidAttributeException(String attrName, Exception e) {
		this(Localized.msg(MESSAGE_LOC, attrName), 
				MESSAGE, 
				attrName, 
				null,
				e);
	}
	
	public InvalidAttributeException(String attrName, Class<?> attrType) {
		this(Localized.msg(MESSAGE_LOC, attrName), 
				MESSAGE, 
				attrName, 
				attrType);
	}
	
	public InvalidAttributeException(String attrName, Class<?> attrType, Exception e) {
		this(Localized.msg(MESSAGE_LOC, attrName), 
				MESSAGE, 
				attrName, 
				attrType,
				e);
	}
	
	/**
	 * Here the first String is the message and the second is the attribute name, unlike the
	 * single-String form, where the String is the name.
	 */
	public InvalidAttributeException(String msg, String attrName) {
		this(msg, msg, attrName, null);
	}
	
	public InvalidAttributeException(String msg, String attrName, Exception e) {
		this(msg, msg, attrName, null, e);
	}
	
	public InvalidAttributeException(String msg, String attrName, Class<?> attrType) {
		this(msg, msg, attrName, attrType);
	}
	
	public InvalidAttributeException(String msg, String attrName, Class<?> attrType, Exception e) {
		this(msg, msg, attrName, attrType, e);
	}
	
	/**
	 * Terminal constructor without a cause; the other cause-free overloads delegate here.
	 */
	public InvalidAttributeException(String locMsg, String msg, String attrName, Class<?> attrType) {
		super(locMsg, msg);
		this.attrName = attrName;
		this.attrType = attrType;
	}
	
	/**
	 * Terminal constructor with a cause; the cause-taking overloads delegate here.
	 */
	public InvalidAttributeException(String locMsg, String msg, String attrName, Class<?> attrType, Exception e) {
		super(locMsg, msg, e);
		this.attrName = attrName;
		this.attrType = attrType;
	}
	
	public Class<?> getAttrType() {
		return this.attrType;
	}
	
	public String getAttrName() {
		return this.attrName;
	}
}
