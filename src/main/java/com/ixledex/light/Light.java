/*
 * Holds the state of a fixed-pipeline style light and serves it one property at a time to a
 * receiver. Setters write the raw values; updateToView derives a world space copy and a modelview
 * space copy of the position and spot direction, and getProperty hands out whichever copy the
 * requested property names. Without a camera set by setRelTo, the raw values are world space and
 * the setters mirror them into both copies at once. With a camera, the raw values are modelview
 * space and the copies wait for the next updateToView. The enabled and culled flags together
 * decide isLightActive.
 */
package com.ixledex.light;

import com.ixledex.camera.ICamera;
import com.ixledex.camera.View;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.visibility.IVolume;

/**
 * A light with the properties of the fixed pipeline lights: colors, position or direction, spot
 * cone and attenuation. It starts as a white directional light along -z, like GL_LIGHT0.
 * <p>
 * The type follows from the properties: a direction (w = 0) makes a directional light, a spot
 * cutoff other than 180 degrees with a spot direction makes a spot light, else it is positional.
 */
public class Light implements ILight {

	private boolean enabled = true;
	/**
	 * Read by isLightActive and isCulled; isVisible ignores it.
	 */
	private boolean culled;
	private final Color3 ambient = new Color3(0f, 0f, 0f);
	private final Color3 diffuse = new Color3(1f, 1f, 1f);
	private final Color3 specular = new Color3(1f, 1f, 1f);
	/**
	 * Raw position or direction: world space, or modelview space when relTo is set.
	 */
	private final Vec4 positionOrDirection = new Vec4(0f, 0f, 1f, 0f);
	private final Vec3 spotDirection = new Vec3(0f, 0f, -1f);
	/**
	 * 180 means no cone; any other value, with a nonzero spot direction and w other than 0, makes
	 * getLightType report Spot.
	 */
	private float spotCutoff = 180f;
	private float spotExponent = 0f;
	/** Constant, linear and quadratic attenuation. */
	private final Vec3 attenuation = new Vec3(1f, 0f, 0f);
	private ICamera relTo;

	// Set by updateToView
	private final Vec4 worldPositionOrDirection = new Vec4(0f, 0f, 1f, 0f);
	private final Vec3 worldSpotDirection = new Vec3(0f, 0f, -1f);
	/**
	 * Modelview space copy; getProperty hands it out unchanged for the Mv properties.
	 */
	private final Vec4 positionOrDirectionMv = new Vec4(0f, 0f, 1f, 0f);
	private final Vec3 spotDirectionMv = new Vec3(0f, 0f, -1f);
	/**
	 * Scratch matrix reused by updateToView, so each call allocates nothing.
	 */
	private final Mat4x4 inverseModelview = new Mat4x4();

	public Light() {
	}

	public final Color3 getAmbient() {
		return ambient;
	}

	/**
	 * Constant (x), linear (y) and quadratic (z) attenuation; the vector can be changed in place.
	 */
	public final Vec3 getAttenuation() {
		return attenuation;
	}

	public final float getConstantAttenuation() {
		return attenuation.x;
	}

	public final Color3 getDiffuse() {
		return diffuse;
	}

	@Override
	public final LightType getLightType() {
		// w is compared exactly to 0, so w = 0 gives Directional whatever the spot settings. For
		// example, w = 1 with cutoff 45 and spot direction (0, 0, -1) gives Spot, and the same
		// with a zero spot direction gives Positional.
		if (positionOrDirection.w == 0f) {
			return LightType.Directional;
		}
		if (spotCutoff != 180f && !spotDirection.isZeroVector()) {
			return LightType.Spot;
		}
		return LightType.Positional;
	}

	public final float getLinearAttenuation() {
		return attenuation.y;
	}

	/**
	 * Position (w = 1) or direction (w = 0), relative to the camera set with {@link #setRelTo(ICamera)} if any.
	 */
	public final Vec4 getPositionOrDirection() {
		return positionOrDirection;
	}

	@Override
	public boolean getProperty(ILightPropertyReceiver receiver, LightProperty property) {
		switch (property) {
			case ambient:
				return receiver.setLightProperty(property, ambient.r, ambient.g, ambient.b, 0f);
			case color:
			// color and diffuse share the diffuse color, so a model that asks for a single light
			// color gets the diffuse one.
			case diffuse:
				return receiver.setLightProperty(property, diffuse.r, diffuse.g, diffuse.b, 0f);
			case specular:
				return receiver.setLightProperty(property, specular.r, specular.g, specular.b, 0f);
			case positionOrDirection: {
				// With a camera, the world copy is the one updateToView computed through the
				// inverse modelview; without one, the raw value already is world space.
				final Vec4 p = relTo != null ? worldPositionOrDirection : positionOrDirection;
				return receiver.setLightProperty(property, p.x, p.y, p.z, p.w);
			}
			case positionOrDirectionMv: {
				final Vec4 p = positionOrDirectionMv;
				return receiver.setLightProperty(property, p.x, p.y, p.z, p.w);
			}
			case spotDirection: {
				final Vec3 d = relTo != null ? worldSpotDirection : spotDirection;
				return receiver.setLightProperty(property, d.x, d.y, d.z, 0f);
			}
			case spotDirectionMv:
				return receiver.setLightProperty(property, spotDirectionMv.x, spotDirectionMv.y, spotDirectionMv.z, 0f);
			case spotCutoff:
				return receiver.setLightProperty(property, spotCutoff, 0f, 0f, 0f);
			case spotExponent:
				return receiver.setLightProperty(property, spotExponent, 0f, 0f, 0f);
			// Hands all three coefficients, constant, linear and quadratic, as the factors
			// LightAttenuationFunction.exponential reads.
			case exponentialAttenuation:
				return receiver.setLightProperty(property, attenuation.x, attenuation.y, attenuation.z, 0f);
			// Hands the linear coefficient alone, as the single factor
			// LightAttenuationFunction.linear reads.
			case linearAttenuation:
				return receiver.setLightProperty(property, attenuation.y, 0f, 0f, 0f);
			default:
				// shininess and screenProj are not properties of this light
				return false;
		}
	}

	public final float getQuadraticAttenuation() {
		return attenuation.z;
	}

	public final Color3 getSpecular() {
		return specular;
	}

	public final float getSpotCutoff() {
		return spotCutoff;
	}

	public final Vec3 getSpotDirection() {
		return spotDirection;
	}

	public final float getSpotExponent() {
		return spotExponent;
	}

	/**
	 * The light has no bounds: it reaches the whole scene.
	 */
	@Override
	public IVolume<?> getVolume(int options) {
		return null;
	}

	@Override
	public boolean isCulled() {
		return culled;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isLightActive() {
		return enabled && !culled;
	}

	@Override
	public boolean isVisible() {
		// Unlike isLightActive, this ignores the cull flag.
		return enabled;
	}

	public final void setAmbient(Color3 color) {
		ambient.set(color);
	}

	public final void setConstantAttenuation(float value) {
		attenuation.x = value;
	}

	@Override
	public void setCulled(boolean culled) {
		this.culled = culled;
	}

	public final void setDiffuse(Color3 color) {
		diffuse.set(color);
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void setLinearAttenuation(float value) {
		attenuation.y = value;
	}

	public final void setPositionOrDirection(Vec4 positionOrDirection) {
		this.positionOrDirection.set(positionOrDirection);
		// Without a camera the raw value is world space, so both copies are refreshed now and
		// getProperty is current before any updateToView. The modelview copy is replaced by the
		// transformed value at the next updateToView.
		if (relTo == null) {
			worldPositionOrDirection.set(positionOrDirection);
			positionOrDirectionMv.set(positionOrDirection);
		}
	}

	public final void setQuadraticAttenuation(float value) {
		attenuation.z = value;
	}

	/**
	 * Makes the position and directions relative to the camera (in modelview space), or to the
	 * world when null; takes effect at the next {@link #updateToView(View)}.
	 */
	public final void setRelTo(ICamera camera) {
		// Only the reference is stored; the derived copies keep their old values until
		// updateToView runs.
		this.relTo = camera;
	}

	public final void setSpecular(Color3 color) {
		specular.set(color);
	}

	public final void setSpotCutoff(float spotCutoff) {
		this.spotCutoff = spotCutoff;
	}

	public final void setSpotDirection(Vec3 spotDirection) {
		this.spotDirection.set(spotDirection);
		if (relTo == null) {
			worldSpotDirection.set(spotDirection);
			spotDirectionMv.set(spotDirection);
		}
	}

	public final void setSpotExponent(float spotExponent) {
		this.spotExponent = spotExponent;
	}

	/**
	 * Computes the modelview space position and spot direction, or the world space ones for a
	 * light relative to the camera.
	 */
	@Override
	public void updateToView(View view) {
		final Mat4x4 modelview = view.modelview.getMatrix();
		// World-relative light: the world copies are the raw values and the modelview copies come
		// from the modelview matrix. For a direction (w = 0), the matrix translation drops out of
		// the product.
		if (relTo == null) {
			worldPositionOrDirection.set(positionOrDirection);
			worldSpotDirection.set(spotDirection);
			modelview.multiply(positionOrDirectionMv, positionOrDirection);
			modelview.transform(spotDirectionMv, spotDirection);
		} else {
			// Camera-relative light: the raw values already are modelview space, and the world
			// copies are recovered through the inverse modelview matrix.
			positionOrDirectionMv.set(positionOrDirection);
			spotDirectionMv.set(spotDirection);
			inverseModelview.inverse(modelview);
			inverseModelview.multiply(worldPositionOrDirection, positionOrDirection);
			inverseModelview.transform(worldSpotDirection, spotDirection);
		}
	}
}
