/*
 * Stores values by key together with a last-access time and evicts those idle for timeoutSeconds
 * or more, reporting each eviction to the listener. Each add runs the sweep first, and keepalive
 * refreshes an entry's time. Keepalive and the sweep both lock the entry object, so a refresh and
 * an eviction of the same entry cannot interleave.
 */
package cz.drabevex.timeout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleTimeoutService<K, V> implements TimeoutService<K, V> {

	private static final Logger log = LoggerFactory.getLogger(SimpleTimeoutService.class);

	private final ConcurrentHashMap<K, Entry<K, V>> map = new ConcurrentHashMap<>();

	private final int timeoutSeconds;
	
	private final TimeoutListener<K, V> timeoutListener;
	
	/**
	 * Start of the last sweep; timeout returns at once within 1000 ms of it.
	 */
	private long lastTimeout = System.currentTimeMillis();

	public SimpleTimeoutService(int timeoutSeconds, TimeoutListener<K, V> timeoutListener) {
		this.timeoutSeconds = timeoutSeconds;
		this.timeoutListener = timeoutListener;
	}

	@Override
	public void add(K key, V obj) {
		timeout();
		map.put(key, new Entry<K, V>(key, obj));
	}

	@Override
	public V keepalive(K key) {
		Entry<K, V> prev = map.get(key);
		if(prev != null) {
			synchronized(prev) {
				// Checked again under the lock because the key may have been removed or replaced
				// after the get; a stale entry is not refreshed and null is returned.
				if(map.get(key) == prev) {
					prev.keepalive();
					return prev.getVal();
				}
			}
		}
		return null;
	}

	@Override
	public void remove(K key, V obj) {
		Entry<K, V> prev = map.remove(key);
		if(prev == null && log.isDebugEnabled()) 
			log.debug(key + " doesn't exist!");
	}

	@Override
	public void timeout() {
		if(System.currentTimeMillis() - lastTimeout < 1000) return;
		lastTimeout = System.currentTimeMillis();
		if(log.isDebugEnabled()) log.debug(".");

		List<Map.Entry<K, Entry<K, V>>> remove = new ArrayList<Map.Entry<K, Entry<K, V>>>();
		long now = System.currentTimeMillis();
		for(Map.Entry<K, Entry<K, V>> entry: map.entrySet()) {
			// Idle time in whole seconds, truncated: with timeoutSeconds 30, 29999 ms gives 29 and
			// is kept, 30000 ms gives 30 and is collected.
			long t = ((now - entry.getValue().getTime())/1000);
			if(t >= timeoutSeconds)
				remove.add(entry);
		}
		for(Map.Entry<K, Entry<K, V>> e: remove) {
			Entry<K, V> v = e.getValue();
			synchronized(v) {
				// The entry is re-tested under its lock because a keepalive may have refreshed it
				// since the first pass. The two-argument remove fails if the key now maps to
				// another entry, so a replacement added meanwhile survives.
				if((now - v.getTime())/1000 < timeoutSeconds) continue;
				if(!map.remove(e.getKey(), v)) continue;
			}
			// Runs outside the monitor, only for entries this sweep actually removed.
			timeoutListener.onRemoved(e.getKey(), v.getVal());
		}
	}

	@Override
	public String toString() {
		return "size: " + map.size();
	}

	@Override
	public long size() {
		return map.size();
	}


	static class Entry<K, V> {

		private final K key;
		private final V val;
		private long time;

		public Entry(K key, V val) {
			this.key = key;
			this.val = val;
			keepalive();
		}

		private void keepalive() {
			this.time = System.currentTimeMillis();
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public K getKey() {
			return key;
		}

		public V getVal() {
			return val;
		}

	}

}
