/*
 * Persists message infos: saves and removes batches, and loads them all back as an array.
 */
package cz.drabevex.sso.services;

import java.util.Collection;

public interface YellowMessageStore
{
	void save(Collection<YellowMessageInfo> msgs);

	void remove(Collection<YellowMessageInfo> msgs);

	YellowMessageInfo[] load();
}
