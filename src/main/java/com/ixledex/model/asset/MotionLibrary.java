/*
 * Maps motion ids to pairs of reader settings and asynchronous motions. An add replaces the motion
 * of the same id, and a remove returns the motion it took out. The constructor chooses between a
 * concurrent map and a synchronized insertion-ordered map.
 */
package com.ixledex.model.asset;

import com.ixledex.util.ReaderSettings;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The motions of an asset manager, each with the settings it is read with, by motion id.
 */
public class MotionLibrary {
	private final Map<String, Map.Entry<ReaderSettings, AsyncMotion>> motions;

	public MotionLibrary() {
		this(false);
	}

	/**
	 * @param concurrent true if the library is used from several threads at once.
	 */
	public MotionLibrary(boolean concurrent) {
		motions = concurrent ? new ConcurrentHashMap<>() : Collections.synchronizedMap(new LinkedHashMap<>());
	}

	/**
	 * Adds the motion under its id, replacing the motion of that id.
	 */
	public final void add(ReaderSettings settings, AsyncMotion motion) {
		// The key comes from the motion, not from the settings, and an immutable pair keeps the
		// two together.
		motions.put(motion.getID(), new AbstractMap.SimpleImmutableEntry<>(settings, motion));
	}

	/**
	 * Removes and returns the motion of the id, or null.
	 */
	public final AsyncMotion remove(String id) {
		final Map.Entry<ReaderSettings, AsyncMotion> entry = motions.remove(id);
		return entry == null ? null : entry.getValue();
	}
}
