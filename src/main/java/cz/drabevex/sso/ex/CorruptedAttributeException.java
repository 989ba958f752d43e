/*
 * Unchecked exception that records an attribute's name and type together with the underlying
 * failure as its cause. Its localized text comes from Localized.msg, using a fixed key and the
 * attribute name.
 */
package cz.drabevex.sso.ex;

import cz.drabevex.libs.util.Localized;

public class CorruptedAttributeException extends AppRuntimeException {
	private static final long serialVersionUID = 1710614318342019666L;

	private static final String MESSAGE_LOC = "m:corrupted.restlet.attr";
	private static final String MESSAGE = "corrupted restlet attr";
	
	private final String attrName;
	
	private final Class<?> attrType;
	
	/**
	 * The localized text is built from the fixed key and the attribute name. The plain message
	 * stays the same fixed string for every attribute.
	 */
	public CorruptedAttributeException(String attrName, Class<?> attrType, Exception e) {
		this(Localized.msg(MESSAGE_LOC, attrName), 
				MESSAGE, 
				attrName, 
				attrType, 
				e);
	}
	
	public CorruptedAttributeException(String locMsg, String msg, String attrName, Class<?> attrType, Exception e) {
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
