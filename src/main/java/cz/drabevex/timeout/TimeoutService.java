/*
 * Contract for a store with idle expiry: add registers an entry, keepalive refreshes it and
 * returns its value, and timeout runs expiry.
 */
package cz.drabevex.timeout;

public interface TimeoutService<K, T> {

	void add(K key, T val);

	T keepalive(K key);

	void remove(K key, T val);

	void timeout();

	long size();

}
