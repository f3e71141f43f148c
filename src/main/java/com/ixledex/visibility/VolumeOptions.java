/*
 * Packs a volume request into one int: the low four bits are the VolumeType bits and bits 25 to 29
 * are flags, so the two groups never overlap. The static builders join a type with common sets of
 * flags, the has methods test one flag, and the with methods add or remove one. getType and
 * isOfType read the type bits; VolumeCache.bvId reads only the type, through getType.
 */
package com.ixledex.visibility;

/**
 * Builds and reads the int options passed to {@link IBoundable#getVolume(int)}. The low bits hold
 * the requested {@link VolumeType}s, the high bits the flags:
 * <ul>
 * <li>oriented: the caller applies the object's own matrix itself, so the volume comes back in
 * the object's local space;</li>
 * <li>axis-aligned (0x10000000): the volume is wanted aligned to the axes, with the transforms
 * built into it;</li>
 * <li>visible: invisible objects (and parts) give no volume;</li>
 * <li>non-culled: culled objects (and parts) give no volume;</li>
 * <li>sub-objects: the volume includes the children of the object.</li>
 * </ul>
 */
public final class VolumeOptions {

	/** Bits of the volume types. */
	static final int TYPE_MASK = 0x0000000f;

	/**
	 * Each flag owns one bit above TYPE_MASK.
	 */
	static final int VISIBLE = 0x02000000;
	static final int NON_CULLED = 0x04000000;
	static final int SUB_OBJECTS = 0x08000000;
	static final int AXIS_ALIGNED = 0x10000000;
	static final int ORIENTED = 0x20000000;

	private VolumeOptions() {
	}

	/** An axis-aligned volume of the object and its children. */
	public static int axisAligned(VolumeType type) {
		return type.volumeOptions | AXIS_ALIGNED | SUB_OBJECTS;
	}

	/** An axis-aligned volume of the visible parts of the object and its children. */
	public static int axisAlignedVisible(VolumeType type) {
		return type.volumeOptions | AXIS_ALIGNED | VISIBLE | SUB_OBJECTS;
	}

	/**
	 * The first type found in the options, in the order BOX, SPHERE, CYLINDER, CAPSULE;
	 * {@link VolumeType#DEFAULT} when the options hold none.
	 */
	public static VolumeType getType(int options) {
		// Order decides when several type bits are set: BOX and SPHERE together give BOX.
		if ((options & VolumeType.BOX.volumeOptions) != 0) return VolumeType.BOX;
		if ((options & VolumeType.SPHERE.volumeOptions) != 0) return VolumeType.SPHERE;
		if ((options & VolumeType.CYLINDER.volumeOptions) != 0) return VolumeType.CYLINDER;
		if ((options & VolumeType.CAPSULE.volumeOptions) != 0) return VolumeType.CAPSULE;
		return VolumeType.DEFAULT;
	}

	public static boolean hasNonCulledFlag(int options) {
		return (options & NON_CULLED) != 0;
	}

	public static boolean hasOrientedFlag(int options) {
		return (options & ORIENTED) != 0;
	}

	public static boolean hasSubObjectsFlag(int options) {
		return (options & SUB_OBJECTS) != 0;
	}

	public static boolean hasVisibleFlag(int options) {
		return (options & VISIBLE) != 0;
	}

	/**
	 * Whether the options ask for the given type; for {@link VolumeType#DEFAULT}, whether they ask
	 * for no type at all.
	 */
	public static boolean isOfType(int options, VolumeType type) {
		// DEFAULT owns no bit, so the general mask test would always fail for it; it instead means
		// that no type bit is set.
		if (type == VolumeType.DEFAULT) {
			return (options & TYPE_MASK) == 0;
		}
		// Any shared bit counts, so options asking for several types match each of them.
		return (options & type.volumeOptions) != 0;
	}

	/** A volume of the object and its children in the object's local space. */
	public static int oriented(VolumeType type) {
		return type.volumeOptions | ORIENTED | SUB_OBJECTS;
	}

	/** A volume of the visible parts of the object and its children in the object's local space. */
	public static int orientedVisible(VolumeType type) {
		return type.volumeOptions | ORIENTED | VISIBLE | SUB_OBJECTS;
	}

	/** A volume of the object alone, if visible, in its local space. */
	public static int orientedVisibleObjectOnly(VolumeType type) {
		// Without SUB_OBJECTS, so the children are left out.
		return type.volumeOptions | ORIENTED | VISIBLE;
	}

	/** Adds the given type unless the options already hold one. */
	public static int withDefaultType(int options, VolumeType type) {
		// Example: ORIENTED alone gains the SPHERE bit 0x2, while options already holding the BOX
		// bit stay unchanged.
		return (options & TYPE_MASK) == 0 ? options | type.volumeOptions : options;
	}

	public static int withOrientedFlag(int options) {
		return options | ORIENTED;
	}

	public static int withoutNonCulledFlag(int options) {
		return options & ~NON_CULLED;
	}

	public static int withoutSubObjectsFlag(int options) {
		return options & ~SUB_OBJECTS;
	}

}
