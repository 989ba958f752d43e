/*
 * Callback that receives the key and value of an entry that a TimeoutService dropped because it
 * timed out.
 */
package cz.drabevex.timeout;

public interface TimeoutListener<K, V> {
	
	void onRemoved(K key, V val);

}
