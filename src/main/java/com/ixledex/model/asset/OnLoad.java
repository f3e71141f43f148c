/*
 * Holds listeners in a copy-on-write list, so listeners can be added or removed while a fire is
 * iterating, and each loop sees the list as it was when the loop began. The one-shot fire claims
 * each listener by removing it, so two concurrent fires never tell the same listener twice.
 */
package com.ixledex.model.asset;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners waiting for an asset to load. {@link #fireLoad(Object)} tells each listener once
 * and forgets it; {@link #fireProgressLoad(Object)} tells them of each asset loaded and keeps them.
 */
public class OnLoad<T> {
	private final CopyOnWriteArrayList<OnLoadListener<T>> listeners = new CopyOnWriteArrayList<>();

	public OnLoad() {
	}

	public final void addOnLoadListener(OnLoadListener<T> listener) {
		listeners.add(listener);
	}

	public final void removeOnLoadListener(OnLoadListener<T> listener) {
		listeners.remove(listener);
	}

	/**
	 * Tells the waiting listeners that the asset has loaded; each is told once and removed.
	 */
	public final void fireLoad(T asset) {
		for (OnLoadListener<T> listener : listeners) {
			// Removed before the call, so a listener that adds itself again waits for the next load.
			if (listeners.remove(listener)) {
				listener.onLoad(asset);
			}
		}
	}

	/**
	 * Tells all listeners that one more asset has loaded; they stay registered.
	 */
	public final void fireProgressLoad(T asset) {
		// Listeners added while this loop runs are not told of this asset.
		for (OnLoadListener<T> listener : listeners) {
			listener.onLoad(asset);
		}
	}
}
