/*
 * Common contract for keyed caches: store, read, delete and reload entries by key.
 */
package cool.taomu.framework.cache;

public interface ICache<K, V> {
	void put(K key, V value);

	V get(K key);

	void remove(K key);

	void remove(K key, V value);

	void refresh(K key);
}
