/*
 * Checked exception whose where argument becomes both the localized and the plain text, with e
 * kept as the cause.
 */
package cz.drabevex.sso.ex;

public class InvalidJSONException extends AppException {
	private static final long serialVersionUID = -4312141783537250222L;

	public InvalidJSONException(String where, Exception e) {
		super(where, e);
	}
}
