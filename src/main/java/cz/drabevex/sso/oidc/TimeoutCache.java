/*
 * Wraps a Guava cache whose entries expire a fixed number of seconds after being written; get
 * returns null for absent or expired keys.
 */
package cz.drabevex.sso.oidc;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class TimeoutCache<T> {

	private Cache<String, T> cache;

	public TimeoutCache(long timeoutSeconds) {
		cache = CacheBuilder.newBuilder()
			.expireAfterWrite(timeoutSeconds, TimeUnit.SECONDS)
			.build();
	}

	public void put(String key, T data) {
		cache.put(key, data);
	}

	public T get(String key) {
		return cache.getIfPresent(key);
	}

	public void remove(String key) {
		cache.invalidate(key);
	}

}
