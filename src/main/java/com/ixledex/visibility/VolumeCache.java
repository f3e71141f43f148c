/*
 * A small list-based map from an int id to a volume, where the id packs the volume type and how
 * the volume was built, so that related entries can be dropped by bit tests. bvId builds a key,
 * get and set look it up and store under it, and the reset methods filter entries through
 * removeIf. Lookups scan the list, which suits a handful of entries; the arrays start at 4 slots
 * and double when full.
 */
package com.ixledex.visibility;

import java.util.function.IntPredicate;

/**
 * The volumes an object has computed, each under the id that {@link #bvId} gives for the options
 * it was computed with. The reset methods drop the entries that a change makes stale.
 */
public final class VolumeCache {

	private static final int ORIENTED = 0x01;
	private static final int AXIS_ALIGNED = 0x02;
	private static final int NON_CULLED = 0x04;
	private static final int VISIBLE = 0x08;
	private static final int MESH_ONLY = 0x10;
	/**
	 * The type ordinal sits above the five flag bits, so type and flags never overlap. Example:
	 * SPHERE has ordinal 2, so an oriented sphere gets the id 2 << 5 | 1 = 65.
	 */
	private static final int TYPE_SHIFT = 5;

	private int[] ids = new int[4];
	private IVolume<?>[] volumes = new IVolume<?>[4];
	private int size;

	/**
	 * The cache id of a volume: its type (taken from the options) and how it was built.
	 * 
	 * @param options the volume options; only the type is read
	 * @param oriented the object's own matrix is built into the volume
	 * @param aabv the volume is axis-aligned
	 * @param nonCulled culled parts are left out
	 * @param visible invisible parts are left out
	 * @param meshOnly the children are left out
	 */
	public static int bvId(int options, boolean oriented, boolean aabv, boolean nonCulled, boolean visible, boolean meshOnly) {
		// Only the first type found in the options counts, in the order of VolumeOptions.getType.
		int id = VolumeOptions.getType(options).ordinal() << TYPE_SHIFT;
		if (oriented) id |= ORIENTED;
		if (aabv) id |= AXIS_ALIGNED;
		if (nonCulled) id |= NON_CULLED;
		if (visible) id |= VISIBLE;
		if (meshOnly) id |= MESH_ONLY;
		return id;
	}

	private int indexOf(int id) {
		for (int i = 0; i < size; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/** Drops the entries whose id the test accepts. */
	private void removeIf(IntPredicate drop) {
		// Compacts in place and keeps the order; n is the next slot for a kept entry.
		int n = 0;
		for (int i = 0; i < size; i++) {
			if (!drop.test(ids[i])) {
				ids[n] = ids[i];
				volumes[n] = volumes[i];
				n++;
			}
		}
		for (int i = n; i < size; i++) {
			// Clears the references left in the tail so the dropped volumes are not held.
			volumes[i] = null;
		}
		size = n;
	}

	public void clear() {
		for (int i = 0; i < size; i++) {
			volumes[i] = null;
		}
		size = 0;
	}

	/** @return the cached volume, or null if there is none under this id. */
	public IVolume<?> get(int id) {
		final int index = indexOf(id);
		return index < 0 ? null : volumes[index];
	}

	/**
	 * Drops the axis-aligned volumes, after the transform changed.
	 * 
	 * @param orientedOnly true to drop only those with the object's own matrix built in
	 */
	public void resetAABV(boolean orientedOnly) {
		// An entry must have every bit set, so with orientedOnly an axis-aligned volume without
		// ORIENTED survives.
		final int bits = orientedOnly ? AXIS_ALIGNED | ORIENTED : AXIS_ALIGNED;
		removeIf(id -> (id & bits) == bits);
	}

	/** Drops the volumes that include the children, after a child changed. */
	public void resetNonMeshOnlyBV() {
		// Volumes built with meshOnly do not depend on the children and stay.
		removeIf(id -> (id & MESH_ONLY) == 0);
	}

	/** Drops the volumes that depend on visibility or culling, after either changed. */
	public void resetVisibleBV() {
		// Either flag alone is enough to drop an entry.
		removeIf(id -> (id & (VISIBLE | NON_CULLED)) != 0);
	}

	/**
	 * Stores the volume under the id, replacing any volume stored there.
	 * 
	 * @return the volume
	 */
	public IVolume<?> set(int id, IVolume<?> volume) {
		int index = indexOf(id);
		if (index < 0) {
			if (size == ids.length) {
				// The arrays are full here and hold at least 4 entries, so doubling always makes
				// room.
				final int[] newIds = new int[size * 2];
				final IVolume<?>[] newVolumes = new IVolume<?>[size * 2];
				System.arraycopy(ids, 0, newIds, 0, size);
				System.arraycopy(volumes, 0, newVolumes, 0, size);
				ids = newIds;
				volumes = newVolumes;
			}
			index = size++;
			ids[index] = id;
		}
		// An id already present keeps its slot; only the volume is replaced.
		volumes[index] = volume;
		return volume;
	}

}
