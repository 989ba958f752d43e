/*
 * Checked exception raised while reading an accounting request when a required attribute is
 * absent; it carries the attribute's type number and name, for example 8 and "Framed-IP-Address".
 */
package cz.drabevex.sso.radius;

/**
 * There is something missing in RADIUS packet
 */
public class RequestFormatException extends Exception {
	private static final long serialVersionUID = 2920377314911422570L;

	private final int missingField;

	private final String missingFieldName;

	RequestFormatException(String message, int missingField, String missingFieldName) {
		super(message);
		this.missingField = missingField;
		this.missingFieldName = missingFieldName;
	}

	public int getMissingField() {
		return missingField;
	}

	public String getMissingFieldName() {
		return missingFieldName;
	}
}
