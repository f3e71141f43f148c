/*
 * Stores assets in a LinkedHashMap and synchronizes every access on that map. Each call is atomic,
 * but a sequence such as contains and then get is not. Methods that hand out collections copy them
 * inside the lock, so callers iterate without concurrent-modification errors and in insertion
 * order. add, remove and clear are not final, so subclasses may extend them.
 */
package com.ixledex.model.asset;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named assets of one kind, kept in the order they were added. It may be used from several
 * threads; iterating goes over a copy.
 */
public class AssetLibrary<K, T> implements Iterable<Map.Entry<K, T>> {
	private final LinkedHashMap<K, T> assets = new LinkedHashMap<>();

	public AssetLibrary() {
	}

	/**
	 * Adds the asset under the key, replacing the one that had the key.
	 */
	public void add(K key, T asset) {
		synchronized (assets) {
			// Replacing a value under an existing key keeps that key's original place in the
			// insertion order.
			assets.put(key, asset);
		}
	}

	/**
	 * Returns a copy of the assets, in the order they were added.
	 */
	public final Iterable<T> assets() {
		synchronized (assets) {
			return new ArrayList<>(assets.values());
		}
	}

	public void clear() {
		synchronized (assets) {
			assets.clear();
		}
	}

	public final boolean contains(K key) {
		synchronized (assets) {
			return assets.containsKey(key);
		}
	}

	/**
	 * Returns the asset of the key, or null.
	 */
	public final T get(K key) {
		synchronized (assets) {
			return assets.get(key);
		}
	}

	/**
	 * Returns the key of the asset, or null if it is not in the library.
	 */
	public final K getKey(T asset) {
		synchronized (assets) {
			for (Map.Entry<K, T> entry : assets.entrySet()) {
				// Compares by identity, not equals, and scans every entry, so the cost grows with
				// size; an object stored under two keys returns the key added first.
				if (entry.getValue() == asset) {
					return entry.getKey();
				}
			}
			return null;
		}
	}

	/**
	 * Removes and returns the asset of the key, or null.
	 */
	public T remove(K key) {
		synchronized (assets) {
			return assets.remove(key);
		}
	}

	public final int size() {
		synchronized (assets) {
			return assets.size();
		}
	}

	/**
	 * Iterates over a copy of the entries, in the order they were added.
	 */
	@Override
	public final Iterator<Map.Entry<K, T>> iterator() {
		final ArrayList<Map.Entry<K, T>> entries;
		synchronized (assets) {
			entries = new ArrayList<>(assets.size());
			for (Map.Entry<K, T> entry : assets.entrySet()) {
				// Each entry is copied into an immutable pair, so the snapshot ignores later
				// changes and setValue on it throws.
				entries.add(new AbstractMap.SimpleImmutableEntry<>(entry));
			}
		}
		return entries.iterator();
	}
}
