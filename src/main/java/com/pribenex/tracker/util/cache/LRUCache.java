package com.pribenex.tracker.util.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe least-recently-used cache. At most capacity entries are kept; putting one more
 * drops the entry used least recently. An entry older than expiry milliseconds reads as absent;
 * an expiry below 0 keeps entries until they are pushed out.
 */
public class LRUCache<K, V> {

	private final long expiry;
	private final LinkedHashMap<K, Entry<V>> map;

	private static class Entry<V> {
		final V value;
		final long time;

		Entry(V value) {
			this.value = value;
			this.time = System.currentTimeMillis();
		}
	}

	public LRUCache(final int capacity, long expiry) {
		this.expiry = expiry;
		map = new LinkedHashMap<K, Entry<V>>(capacity + 1, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
				return size() > capacity;
			}
		};
	}

	public synchronized V get(K key) {
		Entry<V> entry = map.get(key);
		if (entry == null) {
			return null;
		}
		if (expiry >= 0 && System.currentTimeMillis() - entry.time > expiry) {
			map.remove(key);
			return null;
		}
		return entry.value;
	}

	public synchronized void put(K key, V value) {
		map.put(key, new Entry<V>(value));
	}

	public synchronized boolean containsKey(K key) {
		return get(key) != null;
	}

	public synchronized void remove(K key) {
		map.remove(key);
	}

	public synchronized void clear() {
		map.clear();
	}
}
