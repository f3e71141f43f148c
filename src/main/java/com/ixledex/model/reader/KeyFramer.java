package com.ixledex.model.reader;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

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
				transform.setRotation(sampleRotation(time));
			}
			if (!sclMap.isEmpty()) {
				transform.setScale(sample(sclMap, time));
			}
			keyFrame.insert(time, transform);
		}
		return keyFrame;
	}

	private static Vec3 sample(TreeMap<Float, Vec3> map, float time) {
		final Map.Entry<Float, Vec3> before = map.floorEntry(time);
		final Map.Entry<Float, Vec3> after = map.ceilingEntry(time);
		if (before == null) {
			return after.getValue().clone();
		}
		if (after == null || before.getKey().floatValue() == after.getKey().floatValue()) {
			return before.getValue().clone();
		}
		final float alpha = (time - before.getKey()) / (after.getKey() - before.getKey());
		return new Vec3().interpolate(before.getValue(), after.getValue(), alpha);
	}

	private Quat sampleRotation(float time) {
		final Map.Entry<Float, Quat> before = rotMap.floorEntry(time);
		final Map.Entry<Float, Quat> after = rotMap.ceilingEntry(time);
		if (before == null) {
			return after.getValue().clone();
		}
		if (after == null || before.getKey().floatValue() == after.getKey().floatValue()) {
			return before.getValue().clone();
		}
		final float alpha = (time - before.getKey()) / (after.getKey() - before.getKey());
		return new Quat().slerp(before.getValue(), after.getValue(), alpha);
	}
}
