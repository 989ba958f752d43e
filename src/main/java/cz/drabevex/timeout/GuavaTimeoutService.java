/*
 * Keeps key/value entries in a Guava cache that drops any entry not read or written for
 * timeoutSeconds, and reports each such expiry to a TimeoutListener. The cache calls back into
 * this object as its removal listener, and onRemoval filters out explicit removes and
 * replacements.
 */
package cz.drabevex.timeout;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.TimeUnit;

public class GuavaTimeoutService<K, V> implements TimeoutService<K, V>, RemovalListener<K, V> {
	
	private final Cache<K, V> cache;

	private final TimeoutListener<K, V> timeoutListener;

	public GuavaTimeoutService(int timeoutSeconds, TimeoutListener<K, V> timeoutListener) {
		cache = CacheBuilder.newBuilder()
		.expireAfterAccess(timeoutSeconds, TimeUnit.SECONDS)
		.removalListener(this)
		.weakValues()
		.build();
		this.timeoutListener = timeoutListener;
	}

	@Override
	public void add(K key, V val) {
		cache.put(key, val);
	}

	@Override
	public V keepalive(K key) {
		// getIfPresent counts as an access, so it restarts the idle timer; it gives null for an
		// absent or already expired key.
		return cache.getIfPresent(key);
	}

	@Override
	public void remove(K key, V val) {
		cache.invalidate(key);
	}

	@Override
	public void onRemoval(RemovalNotification<K, V> notification) {
		if(notification.getCause() == RemovalCause.EXPIRED) {
			timeoutListener.onRemoved(notification.getKey(), notification.getValue());
		}
	}

	@Override
	public String toString() {
		return "size: " + cache.size();
	}

	@Override
	public void timeout() {
		// Guava cache does timeout automatically on eache read / write, we just need to flush it
		cache.cleanUp();
	}

	@Override
	public long size() {
		return cache.size();
	}

}
