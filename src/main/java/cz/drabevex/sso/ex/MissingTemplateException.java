/*
 * Checked exception whose single text is used as both the localized and the plain message.
 */
package cz.drabevex.sso.ex;

public class MissingTemplateException extends AppException {
	private static final long serialVersionUID = 1570086851097144869L;

	public MissingTemplateException(String msg) {
		super(msg);
	}
}
