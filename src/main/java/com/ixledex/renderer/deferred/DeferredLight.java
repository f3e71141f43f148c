/*
 * Holds a deferred point or spot light's world position, radius, spot settings and color.
 * updateToView caches view-space copies of the position and spot direction and projects the
 * light's bounding sphere into a normalized-device-coordinate rectangle, setting clipped when that
 * projection fails or falls off screen. getProperty passes these values, both world and cached
 * view-space ones, to a receiver one property at a time. getVolume builds a sphere or cube around
 * the position sized by the radius.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.camera.View;
import com.ixledex.light.ILight;
import com.ixledex.light.ILightPropertyReceiver;
import com.ixledex.light.LightProperty;
import com.ixledex.light.LightType;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Rectangle;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/**
 * Base class for deferred rendering lights.
 */
public abstract class DeferredLight implements ILight {

	public final Vec3 position = new Vec3();
	private final Vec3 viewPosition = new Vec3();
	public float radius;
	public float spotCutoff = 180.0f;
	public final Vec3 spotDirection = new Vec3();
	private final Vec3 viewSpotDirection = new Vec3();
	public final Vec3 color = new Vec3();
	public float shininess;
	public final Rectangle screenProj = new Rectangle();
	public boolean clipped;
	public boolean culled;

	public static final boolean projectSphereToScreenSpace(final Rectangle rect, final View view,
			final Vec3 centerModelview, final float radius) {
		// Convert to Normalized-Device-Coordinates, using ModelView and Projection matrix.
		final boolean valid = view.projection.getPerspective().projectSphereInNDC(rect, centerModelview, radius);
		// True when the projection is invalid or the rectangle lies wholly outside the [-1, 1]
		// range, e.g. rect.x = 1.2 lies right of the screen; the non-short-circuit | still
		// evaluates every bound.
		return !valid | (rect.x > 1 || rect.getX2() < -1 || rect.y > 1 || rect.getY2() < -1);
	}

	@Override
	public final LightType getLightType() {
		// The default cutoff of 180 means an omnidirectional light; any other value makes it a
		// spot light.
		if (spotCutoff != 180.0f)
			return LightType.Spot;
		else
			return LightType.Positional;
	}

	@Override
	public boolean getProperty(final ILightPropertyReceiver lightPropertyReceiver, final LightProperty lightProperty) {
		switch (lightProperty) {
		case positionOrDirection:
			// A w of 1 marks a point; color and direction properties pass w = 0 instead.
			return lightPropertyReceiver.setLightProperty(lightProperty, position.x, position.y, position.z, 1.0f);
		case positionOrDirectionMv:
			return lightPropertyReceiver.setLightProperty(lightProperty, viewPosition.x, viewPosition.y, viewPosition.z,
					1.0f);
		case ambient:
		case color:
		case diffuse:
		case specular:
			return lightPropertyReceiver.setLightProperty(lightProperty, color.x, color.y, color.z, 0.0f);
		case shininess:
			return lightPropertyReceiver.setLightProperty(lightProperty, shininess, 0.0f, 0.0f, 0.0f);
		case exponentialAttenuation:
			// The second component scales inversely with radius: radius 5 gives 10 / 5 = 2; a zero
			// radius yields float infinity.
			return lightPropertyReceiver.setLightProperty(lightProperty, 1.0f, 10.0f / radius, 0.0f, 0.0f);
		case linearAttenuation:
			// Radius 4 gives a linear factor of 0.25.
			return lightPropertyReceiver.setLightProperty(lightProperty, 1.0f / radius, 0.0f, 0.0f, 0.0f);
		case spotCutoff:
			return lightPropertyReceiver.setLightProperty(lightProperty, spotCutoff, 0.0f, 0.0f, 0.0f);
		case spotDirection:
			return lightPropertyReceiver.setLightProperty(lightProperty, spotDirection.x, spotDirection.y,
					spotDirection.z, 0.0f);
		case spotDirectionMv:
			return lightPropertyReceiver.setLightProperty(lightProperty, viewSpotDirection.x, viewSpotDirection.y,
					viewSpotDirection.z, 0.0f);
		case spotExponent:
			return lightPropertyReceiver.setLightProperty(lightProperty, 0.0f, 0.0f, 0.0f, 0.0f);
		case screenProj:
			return lightPropertyReceiver.setLightProperty(lightProperty, screenProj.x, screenProj.y, screenProj.width,
					screenProj.height);
		}
		// Reached only for a property the switch does not handle.
		throw new IllegalStateException();
	}

	/**
	 * Returns a box or sphere, depending on the volume type.
	 * 
	 * @see Box
	 * @see Sphere
	 */
	@Override
	public IVolume getVolume(final int volumeOptions) {
		// A zero radius gives no volume, matching isVisible reporting false.
		if (radius == 0)
			return null;
		// Sphere is passed as the default type for the options.
		final int volumeOption = VolumeOptions.withDefaultType(volumeOptions, VolumeType.SPHERE);
		final boolean box = VolumeOptions.isOfType(volumeOption, VolumeType.BOX);
		final boolean sphere = VolumeOptions.isOfType(volumeOption, VolumeType.SPHERE);
		if (box) {
			// The cube edge equals the diameter, so radius 3 gives a 6 x 6 x 6 box centered on the
			// position.
			final float size = radius * 2;
			return Box.empty().setCenterAndSize(position, new Vec3(size, size, size));
		} else if (sphere) {
			return new Sphere(position, radius);
		} else {
			return null;
		}
	}

	@Override
	public boolean isCulled() {
		return clipped;
	}

	@Override
	public boolean isLightActive() {
		return isVisible() && !culled && !clipped;
	}

	@Override
	public boolean isVisible() {
		return radius > 0;
	}

	@Override
	public void setCulled(final boolean culled) {
		clipped = culled;
	}

	/**
	 * Updates the view-position, view-spot-direction and screen-projection.
	 */
	@Override
	public final void updateToView(final View view) {
		// Must run before the view-space and screenProj properties are read, since getProperty
		// only returns the values cached here.
		final Mat4x4 modelview = view.modelview.getMatrix();
		modelview.multiply(viewPosition, position);
		modelview.transform(viewSpotDirection, spotDirection);
		// clipped is recomputed on every call, so a value set earlier through setCulled lasts only
		// until the next view update.
		clipped = projectSphereToScreenSpace(screenProj, view, viewPosition, radius);
	}

}
