/*
 * Lists the kinds of bounding volume, each with its own bit, so types can be OR-ed into a
 * VolumeOptions value and tested by mask.
 */
package com.ixledex.visibility;

/**
 * The kinds of bounding volume. Each type owns one bit of the volume options, so several types
 * can be combined into one options value with OR; DEFAULT owns none and stands for "whatever the
 * object prefers".
 * 
 * @see VolumeOptions
 */
public enum VolumeType {

	/**
	 * DEFAULT's value of zero means that no type was asked for; VolumeOptions.isOfType tests for
	 * it with an empty type mask.
	 */
	DEFAULT(0),
	BOX(0x1),
	SPHERE(0x2),
	CYLINDER(0x4),
	CAPSULE(0x8);

	/** The type bit of this type in a volume options value. */
	public final int volumeOptions;

	private VolumeType(int volumeOptions) {
		this.volumeOptions = volumeOptions;
	}

}
