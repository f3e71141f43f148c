/*
 * Supplies a fixed box, centred at the origin with unit size, as this object's bounding volume.
 * Callers that ask for no type get the box type by default.
 */
package collada;

import com.ixledex.gamekit.util.FreeCamera;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

public final class BoxVolumeBoundable implements IBoundable {

	// assertions follow the setting of FreeCamera
	private static boolean assertionsDisabled = !FreeCamera.class.desiredAssertionStatus();

	private Box bounds = Box.empty().setCenterAndSize(Vec3.ZERO, Vec3.ONE);

	@Override
	public final IVolume<?> getVolume(int volumeOptions) {
		int volumeType = VolumeOptions.withDefaultType(volumeOptions, VolumeType.BOX);
		// With assertions enabled, any request that resolves to a non-box type fails here.
		// Otherwise every call returns the same box instance.
		if (!assertionsDisabled && !VolumeOptions.isOfType(volumeType, VolumeType.BOX)) {
			throw new AssertionError();
		}
		return bounds;
	}

}
