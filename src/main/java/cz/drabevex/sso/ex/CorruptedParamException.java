/*
 * Unchecked exception that names a query parameter and keeps no cause. Its localized text comes
 * from Localized.msg, using a fixed key and the parameter name, while its plain message is fixed.
 */
package cz.drabevex.sso.ex;

import cz.drabevex.libs.util.Localized;

public class CorruptedParamException extends AppRuntimeException {
	private static final long serialVersionUID = -6448549159436094840L;

	private static final String MESSAGE_LOC = "m:corrupted.query.param";
	private static final String MESSAGE = "corrupted query parameter";
	
	private final String paramName;

	public String getParamName() {
		return this.paramName;
	}
	
	public CorruptedParamException(String paramName) {
		super(Localized.msg(MESSAGE_LOC, paramName), MESSAGE);
		this.paramName = paramName;
	}
	
}
