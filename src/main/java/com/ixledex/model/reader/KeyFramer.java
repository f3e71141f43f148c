/*
 * Merges three separately timed tracks into one key frame over the union of their times. A reader
 * fills the public maps directly, then buildKeyFrame samples every non-empty track at each time,
 * so a time found in only one track still gets a full transform. Sampling clones the stored keys,
 * which leaves the maps unchanged.
 */
package com.ixledex.model.reader;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Gathers position, rotation and scale keys that a format stores in separate tracks, each with its
 * own times, and joins them into one transform key frame.
 */
public final class KeyFramer {
	/** Position keys by time. */
	public final TreeMap<Float, Vec3> posMap = new TreeMap<>();
	/** Rotation keys by time. */
	public final TreeMap<Float, Quat> rotMap = new TreeMap<>();
	/** Scale keys by time. */
	public final TreeMap<Float, Vec3> sclMap = new TreeMap<>();

	/**
	 * Builds a transform key at every time of any track; a track without a key at that time is
	 * interpolated between its neighbouring keys, or holds its first or last key. Tracks without
	 * keys leave their part of the transforms unset.
	 *
	 * @return The key frame, or null if no track has keys.
	 */
	public final KeyFrame<Transform> buildKeyFrame() {
		final TreeSet<Float> times = new TreeSet<>();
		// The TreeSet merges equal times across tracks and gives them in ascending order.
		times.addAll(posMap.keySet());
		times.addAll(rotMap.keySet());
		times.addAll(sclMap.keySet());
		if (times.isEmpty()) {
			return null;
		}

		final KeyFrame<Transform> keyFrame = new KeyFrame<>(times.size());
		for (final Float time : times) {
			final Transform transform = new Transform();
			if (!posMap.isEmpty()) {
				transform.setPosition(sample(posMap, time));
			}
			if (!rotMap.isEmpty()) {
				transform.setRotation(sample(rotMap, time));
			}
			if (!sclMap.isEmpty()) {
				transform.setScale(sample(sclMap, time));
			}
			keyFrame.insert(time, transform);
		}
		return keyFrame;
	}

	/**
	 * Returns the track's value at the time: interpolated between the neighbouring keys (rotations
	 * are slerped by {@link Quat#interpolate}), or a copy of the first or last key outside them.
	 */
	private static <T extends IData<T>> T sample(TreeMap<Float, T> map, float time) {
		final Map.Entry<Float, T> before = map.floorEntry(time);
		final Map.Entry<Float, T> after = map.ceilingEntry(time);
		// No key at or before the time: the first key is held. The caller has already checked that
		// the map is not empty, so after is not null here.
		if (before == null) {
			return after.getValue().clone();
		}
		// floorEntry and ceilingEntry both return the exact entry when a key sits at the time, so
		// equal keys mean no interpolation; after is null past the last key, and the last key is
		// then held.
		if (after == null || before.getKey().floatValue() == after.getKey().floatValue()) {
			return before.getValue().clone();
		}
		// Example: keys at 1.0 and 3.0 and time 1.5 give alpha (1.5 - 1) / (3 - 1) = 0.25.
		final float alpha = (time - before.getKey()) / (after.getKey() - before.getKey());
		final T value = before.getValue().clone();
		value.interpolate(before.getValue(), after.getValue(), alpha);
		return value;
	}
}
