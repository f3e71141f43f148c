/*
 * Creates sets for two situations: sets shared across threads that are iterated while changing,
 * and sets that must not keep their elements alive.
 */
package com.ixledex.util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factories of sets with particular behaviours.
 */
public final class Sets {
	private Sets() {}
	
	
	/**
	 * Returns a new thread-safe set whose iterators never throw
	 * {@link java.util.ConcurrentModificationException}.
	 */
	public static <T> Set<T> concurrent() {
		return ConcurrentHashMap.newKeySet();
	}
	
	/**
	 * Returns a new set that holds its elements weakly, so an element that is no longer used
	 * elsewhere drops out of it. The set is synchronized on itself: iterate it inside a
	 * {@code synchronized (set)} block.
	 */
	public static <T> Set<T> weak() {
		// The synchronized wrapper locks the whole set for each operation.
		return Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
	}
}
