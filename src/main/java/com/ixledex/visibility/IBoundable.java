package com.ixledex.visibility;

/** An object that has a bounding volume. */
public interface IBoundable {

	/**
	 * @param options the {@link VolumeOptions} value saying which volume is wanted
	 * @return the volume, or null if there is none for these options
	 */
	IVolume<?> getVolume(int options);

}
