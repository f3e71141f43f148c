/*
 * Stores each value in the wrapped map as a SoftRef registered with one shared reference queue.
 * When the collector clears a value, its SoftRef is queued, and expungeStaleEntries drains the
 * queue and removes those entries before most reads and writes. A value can still be cleared
 * between purges, so lookups read the reference and treat null as absent. The entry, key and value
 * views are given this map to work on.
 */
package com.ixledex.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import collada.SoftEntryIterator;
import collada.SoftHashMapValues;
import collada.SoftMapEntrySet;
import collada.SoftMapKeySet;

/**
 * A map holding its values through soft references: the garbage collector may drop a value that
 * nothing else uses when memory runs short, and its entry then disappears from the map.
 * <p>
 * The entries are kept in an internal map given at construction, so a concurrent map makes this
 * one safe to use from several threads.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {
	/**
	 * The soft reference to a value, which remembers its key so that the entry can be removed once
	 * the value is collected.
	 */
	public static final class SoftRef<K, V> extends SoftReference<V> {
		/**
		 * Kept so the purge can find the entry for a cleared reference, whose value is already
		 * gone.
		 */
		private final K key;
		
		
		SoftRef(K key, V value, ReferenceQueue<? super V> queue) {
			super(value, queue);
			this.key = key;
		}
	}
	
	
	/**
	 * Maps each key to its reference rather than to the value, so the collector can reclaim values
	 * without the map holding them strongly.
	 */
	private final Map<K, SoftRef<K, V>> map;
	private final ReferenceQueue<V> queue = new ReferenceQueue<>();
	
	
	/**
	 * @param internalMap
	 * 		the empty map which holds the entries
	 */
	public SoftHashMap(Map<K, SoftRef<K, V>> internalMap) {
		this.map = internalMap;
	}
	
	
	/**
	 * Returns the internal map, whose values are the soft references.
	 */
	public static <K, V> Map<K, SoftRef<K, V>> getInternalMap(SoftHashMap<K, V> map) {
		// Purges first, so the returned map holds fewer cleared references. Callers still see
		// SoftRef values whose get may return null.
		map.expungeStaleEntries();
		return map.map;
	}
	
	
	/**
	 * Removes the entries whose values were collected.
	 */
	@SuppressWarnings("unchecked")
	private void expungeStaleEntries() {
		SoftRef<K, V> ref;
		while ((ref = (SoftRef<K, V>) queue.poll()) != null) {
			// Removes the entry only if the key still maps to this exact reference, since
			// SoftReference compares by identity. A value put again under the same key after the
			// old one was cleared therefore survives.
			map.remove(ref.key, ref);
		}
	}
	
	
	@Override
	public void clear() {
		map.clear();
		// drop what the collector queued for the removed references
		while (queue.poll() != null) {}
	}
	
	@Override
	public boolean containsKey(Object key) {
		// A key whose value was cleared but not yet purged counts as absent, because get reads
		// null for it.
		return get(key) != null;
	}
	
	@Override
	public boolean containsValue(Object value) {
		expungeStaleEntries();
		for (SoftRef<K, V> ref : map.values()) {
			V v = ref.get();
			if (v != null && v.equals(value)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Set<Map.Entry<K, V>> entrySet() {
		return new SoftMapEntrySet(this);
	}
	
	@Override
	public V get(Object key) {
		expungeStaleEntries();
		SoftRef<K, V> ref = map.get(key);
		// The reference may be cleared after the purge above, so this can return null for a key
		// still in the wrapped map.
		return ref == null ? null : ref.get();
	}
	
	/**
	 * Iterates the entries whose values are still held, as read-only entries.
	 */
	@SuppressWarnings("unchecked")
	public Iterator<Map.Entry<K, V>> iterator() {
		return new SoftEntryIterator(this);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Set<K> keySet() {
		return new SoftMapKeySet(this);
	}
	
	/**
	 * @throws NullPointerException
	 * 		if the value is {@code null}, since a collected value reads as {@code null}
	 */
	@Override
	public V put(K key, V value) {
		// Rejecting null keeps a null read unambiguous: it can only mean a missing or collected
		// value.
		if (value == null) {
			throw new NullPointerException("value");
		}
		expungeStaleEntries();
		// Each put creates a new reference, even for the same value. The replaced reference stays
		// registered with the queue, but if it is cleared later the purge ignores it because its
		// key no longer maps to it.
		SoftRef<K, V> old = map.put(key, new SoftRef<>(key, value, queue));
		return old == null ? null : old.get();
	}
	
	@Override
	public V remove(Object key) {
		expungeStaleEntries();
		SoftRef<K, V> old = map.remove(key);
		return old == null ? null : old.get();
	}
	
	/**
	 * Counts the entries not yet found collected; some of them may still turn out to be empty
	 * while iterating.
	 */
	@Override
	public int size() {
		expungeStaleEntries();
		return map.size();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Collection<V> values() {
		return new SoftHashMapValues(this);
	}
}
