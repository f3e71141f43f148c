/*
 * Keeps an ordered list of lights plus a global ambient rgba color, and can fill such a set with
 * default lights or from a binary stream. The list order gives the indices getLight uses, and the
 * light objects are shared, not copied, by addLight and set. updateToView forwards the view to
 * every light and must run before their view-dependent properties are read.
 */
package com.ixledex.light;

import com.ixledex.camera.View;
import com.ixledex.io.IByteInputStream;
import com.ixledex.math.Color3;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.Iterator;

/**
 * The lights of a scene and its global ambient color.
 *
 * @param <L> type of the lights.
 */
public class Lights<L extends ILight> implements Iterable<L> {

	private final Array<L> lights = new Array<L>();
	/** Global ambient color, rgba; the GL default. */
	private final float[] ambientGlobal = {0.2f, 0.2f, 0.2f, 1f};

	public Lights() {
	}

	/**
	 * Creates a set of default lights, see {@link Light}.
	 */
	public static Lights<Light> create(int numLights) {
		final Lights<Light> lights = new Lights<Light>();
		for (int i = 0; i < numLights; i++) {
			lights.addLight(new Light());
		}
		return lights;
	}

	/**
	 * Reads a set of lights, written as: the global ambient color (3 floats), the number of lights
	 * (int), then for each light: enabled (byte), ambient, diffuse and specular colors (3 floats
	 * each), position or direction (4 floats), spot direction (3 floats), spot cutoff, spot
	 * exponent (1 float each), and constant, linear and quadratic attenuation (3 floats).
	 */
	public static Lights<Light> read(IByteInputStream in) throws IOException {
		final Lights<Light> lights = new Lights<Light>();
		// One scratch array is reused for every group of floats. The fields must be read in
		// exactly the order listed above, since the stream has no tags or lengths between them.
		final float[] values = new float[4];
		in.readFloats(values, 0, 3);
		lights.setAmbientGlobal(new Color3(values[0], values[1], values[2]));
		// A negative count rejects the stream before any light is built.
		final int numLights = in.readInt();
		if (numLights < 0) {
			throw new IOException("Invalid number of lights: " + numLights);
		}
		for (int i = 0; i < numLights; i++) {
			final Light light = new Light();
			// Any nonzero byte means enabled.
			light.setEnabled(in.readByte() != 0);
			in.readFloats(values, 0, 3);
			light.setAmbient(new Color3(values[0], values[1], values[2]));
			in.readFloats(values, 0, 3);
			light.setDiffuse(new Color3(values[0], values[1], values[2]));
			in.readFloats(values, 0, 3);
			light.setSpecular(new Color3(values[0], values[1], values[2]));
			in.readFloats(values, 0, 4);
			// The new light has no camera, so this also fills its world and modelview copies.
			light.setPositionOrDirection(new Vec4(values[0], values[1], values[2], values[3]));
			in.readFloats(values, 0, 3);
			light.setSpotDirection(new Vec3(values[0], values[1], values[2]));
			light.setSpotCutoff(in.readFloat());
			light.setSpotExponent(in.readFloat());
			in.readFloats(values, 0, 3);
			// There is no setter for the whole vector, so it is changed in place through the
			// getter.
			light.getAttenuation().set(values[0], values[1], values[2]);
			lights.addLight(light);
		}
		return lights;
	}

	public final void addLight(L light) {
		lights.add(light);
	}

	/**
	 * The global ambient color, rgba; the array itself, not a copy.
	 */
	public final float[] getAmbientGlobal() {
		return ambientGlobal;
	}

	/**
	 * Copies the global ambient color into result.
	 *
	 * @return result
	 */
	public final Color3 getAmbientGlobal(Color3 result) {
		return result.set(ambientGlobal[0], ambientGlobal[1], ambientGlobal[2]);
	}

	public final L getLight(int index) {
		return lights.get(index);
	}

	/**
	 * Number of lights that light the scene, see {@link ILight#isLightActive()}.
	 */
	public final int getNumActiveLights() {
		int count = 0;
		for (int i = 0; i < lights.size(); i++) {
			// The result depends on each light's current enabled and cull state, so it changes
			// after every culling pass.
			if (lights.get(i).isLightActive()) {
				count++;
			}
		}
		return count;
	}

	public final int getNumLights() {
		return lights.size();
	}

	@Override
	public final Iterator<L> iterator() {
		return lights.iterator();
	}

	public final void removeAll() {
		lights.clear();
	}

	/**
	 * Takes the lights and the global ambient color of another set.
	 */
	public final void set(Lights<? extends L> other) {
		// Clears first, then adds the other set's light objects themselves, so both sets share
		// them.
		lights.clear();
		for (L light : other) {
			lights.add(light);
		}
		// Copies all four components, alpha included.
		System.arraycopy(other.ambientGlobal, 0, ambientGlobal, 0, ambientGlobal.length);
	}

	public final void setAmbientGlobal(Color3 color) {
		// Writes only r, g and b. Alpha stays as it is unless it is changed through the returned
		// array or copied in by set.
		ambientGlobal[0] = color.r;
		ambientGlobal[1] = color.g;
		ambientGlobal[2] = color.b;
	}

	/**
	 * Updates every light to the view, see {@link ILight#updateToView(View)}.
	 */
	public final void updateToView(View view) {
		for (int i = 0; i < lights.size(); i++) {
			lights.get(i).updateToView(view);
		}
	}
}
