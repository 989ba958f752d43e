/*
 * Generic callback that receives one result and returns nothing.
 */
package cz.drabevex.sso.services.impl.azure;

public interface ResultAction<T> {

	void invoke(T result);

}
