/*
 * Callback interface reporting, per uid, either success or failure together with its exception.
 */
package cz.drabevex.sso.services;

public interface CheckPasswordProcessor {
	
	public void onSuccess(String uid);
	
	public void onFailed(String uid, Exception ex);

}
