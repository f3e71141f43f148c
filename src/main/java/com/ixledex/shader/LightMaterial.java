/*
 * Packs one light combined with the current material into a flat float array, and uploads each
 * member as its own uniform. syncLocation must run against a linked program before send, because
 * send skips members whose location is still -1. reset forgets the locations without touching the
 * values. set(GLc, LightModel) fills the values, set(LightMaterial) copies them, and equals and
 * hashCode compare values only.
 */
package com.ixledex.shader;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LightModel;
import com.ixledex.util.IValueCopy;

import java.util.Arrays;

/**
 * Value of a light material uniform: one light combined with the current material, sent as the
 * members "&lt;uniform name&gt;_&lt;member&gt;" declared by
 * {@link com.ixledex.material.graph.compiler.BuiltInStruct}.
 */
public final class LightMaterial implements IValueCopy<LightMaterial>, ShaderStructValue {

	/** The members, in the order of {@link #values}. */
	static final String[] MEMBERS = {"position", "ambient", "diffuse", "specular", "shininess", "attenuation", "spot",
			"spotDirection", "spotCosCutoff", "spotExponent"};
	/** Number of floats of each member. */
	static final int[] SIZES = {4, 3, 3, 3, 1, 3, 1, 3, 1, 1};

	/**
	 * Start index of each member in values, the running sum of SIZES: position takes 4 floats from
	 * 0, so ambient starts at 4, then 7, 10, 13, 14, 17, 18, 21 and 22.
	 */
	private static final int POSITION = 0, AMBIENT = 4, DIFFUSE = 7, SPECULAR = 10, SHININESS = 13, ATTENUATION = 14,
			SPOT = 17, SPOT_DIRECTION = 18, SPOT_COS_CUTOFF = 21, SPOT_EXPONENT = 22;

	/** The members one after the other, with a free float at the end. */
	private final float[] values = new float[ShaderType.LightMaterial.sizeInFloats()];
	/**
	 * Uniform location per member, in the order of MEMBERS; -1 means the member was not found or
	 * not synced.
	 */
	private final int[] locations = new int[MEMBERS.length];
	/**
	 * Scratch vector for reading the material colors, reused for ambient, diffuse and specular in
	 * turn.
	 */
	private final Vec3 scratch = new Vec3();

	public LightMaterial() {
		Arrays.fill(locations, -1);
		// A light that adds nothing, until set
		values[POSITION + 2] = 1f;
		values[ATTENUATION] = 1f;
		values[SPOT_DIRECTION + 2] = -1f;
		values[SPOT_COS_CUTOFF] = -1f;
	}

	@Override
	public LightMaterial clone() {
		// Copies values only; the clone's locations stay -1 until its own syncLocation runs.
		return new LightMaterial().set(this);
	}

	@Override
	public boolean equals(Object obj) {
		// Locations are left out, so two objects that would send the same floats compare equal
		// whatever program they are bound to.
		return obj instanceof LightMaterial && Arrays.equals(values, ((LightMaterial) obj).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public void reset() {
		Arrays.fill(locations, -1);
	}

	@Override
	public void send(IGL gl) {
		// offset walks values in step with SIZES and advances even for skipped members, so later
		// members stay aligned.
		int offset = 0;
		for (int i = 0; i < MEMBERS.length; i++) {
			final int location = locations[i];
			if (location >= 0) {
				switch (SIZES[i]) {
					case 1: gl.glUniform(location, values[offset]); break;
					case 3: gl.glUniform(location, values[offset], values[offset + 1], values[offset + 2]); break;
					// Only position has 4 floats, so the default case always sends it.
					default: gl.glUniform(location, values[offset], values[offset + 1], values[offset + 2], values[offset + 3]);
				}
			}
			offset += SIZES[i];
		}
	}

	/**
	 * Combines the light with the current material of the GL context: the light colors are
	 * multiplied by the material colors, and the shininess is the material's.
	 *
	 * @return this
	 */
	public LightMaterial set(GLc glc, LightModel light) {
		System.arraycopy(light.positionOrDirection, 0, values, POSITION, 4);
		// scratch is reused for all three material colors, so each product is taken before the
		// next read overwrites it.
		glc.getMaterialAmbient(scratch);
		putProduct(AMBIENT, light.ambient, scratch);
		glc.getMaterialDiffuse(scratch);
		putProduct(DIFFUSE, light.diffuse, scratch);
		glc.getMaterialSpecular(scratch);
		putProduct(SPECULAR, light.specular, scratch);
		values[SHININESS] = glc.getMaterialShininess();
		System.arraycopy(light.attenuation, 0, values, ATTENUATION, 3);
		// The spot flag is stored as the float 1 or 0, since it is sent with the float uniform
		// call.
		values[SPOT] = light.getLightType().isSpot() ? 1f : 0f;
		System.arraycopy(light.spotDirection, 0, values, SPOT_DIRECTION, 3);
		// The cutoff angle, in degrees, is stored as its cosine; a 30 degree cutoff gives about
		// 0.866.
		values[SPOT_COS_CUTOFF] = MathFunc.cos(MathFunc.toRadians(light.spotCutoff));
		values[SPOT_EXPONENT] = light.spotExponent;
		return this;
	}

	@Override
	public LightMaterial set(LightMaterial other) {
		// Copies the whole array, including the trailing free float; locations stay this object's
		// own.
		System.arraycopy(other.values, 0, values, 0, values.length);
		return this;
	}

	@Override
	public void syncLocation(IGL gl, ShaderUniform<?> uni, int program) {
		// Each member is looked up as the uniform name, an underscore and the member name; for a
		// uniform named light0, the diffuse member is light0_diffuse.
		final String prefix = uni.getName() + "_";
		for (int i = 0; i < MEMBERS.length; i++) {
			locations[i] = gl.glGetUniformLocation(program, prefix + MEMBERS[i]);
		}
	}

	private void putProduct(int offset, float[] lightColor, Vec3 materialColor) {
		values[offset] = lightColor[0] * materialColor.x;
		values[offset + 1] = lightColor[1] * materialColor.y;
		values[offset + 2] = lightColor[2] * materialColor.z;
	}
}
