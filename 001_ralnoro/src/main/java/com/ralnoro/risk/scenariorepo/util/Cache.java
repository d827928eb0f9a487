package com.ralnoro.risk.scenariorepo.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of limited size that drops the least recently used entry when it grows past its size.
 * Lookups, stores and tests are synchronized, so one cache may serve several threads.
 */
public class Cache<K, V> extends LinkedHashMap<K, V> {
	/**
	 * The true flag orders entries by access, so get also reorders the map and must hold the lock
	 * like put.
	 */
	private static final long serialVersionUID = 1L;

	private final int maxSize;

	public Cache(int maxSize) {
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	public synchronized V get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return super.containsKey(key);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Runs after each put, so the map keeps at most maxSize entries, and none when maxSize is
		// zero or less.
		return size() > maxSize;
	}
}
