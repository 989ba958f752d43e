package cz.drabevex.sso.services;

import java.io.IOException;
import java.io.Writer;

public interface AuthMethod {

	/**
	 * Decides whether this method handles the given method name.
	 */
	boolean match(String methodName);

	/**
	 * Prihlasi uzivatele. Pri uspechu zavola context.onSuccess(), jinak zavola context.failed(),
	 * v tomto pripade muze dojit k failoveru, napr. neni-li mozne overit heslo v LDAPu (nedostupnost LDAPu).
	 */
	boolean auth(AuthContext context, String[] uidAndPassword);

	/**
	 * Completes an authentication once the user has been resolved to userId and uid.
	 */
	boolean finishAuth(AuthContext context, String userId, String uid, String subType, String[] uidAndPassword);

	String getName();

	boolean isEnabled();

	String getSubType(String subType);

	public void writeConfig(Writer out, LoggingContext lc) throws IOException;
	
}
