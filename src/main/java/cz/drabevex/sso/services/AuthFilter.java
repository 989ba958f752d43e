package cz.drabevex.sso.services;

/**
 * This inteface declares one filtering method that enables
 * the custom authentication dependin on some additional criteria.
 *
 */
public interface AuthFilter {

	/**
	 * This method is called for every single authetication attemp.
	 * @param user - authenticated user info
	 * @return true for accepting the user; false for denying the authentication
	 */
	public boolean accept(UserInfo user);
	
}
