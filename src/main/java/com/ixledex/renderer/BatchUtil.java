/*
 * Gives each thread one set of reusable scratch vectors and output arrays, so filling a batch
 * allocates nothing per vertex. Positions, 2D coordinates, 3D coordinates, normals and colors each
 * have their own array, so one of each can be passed to the same putVertex call. Two positions,
 * though, need the first one used before pos is called again.
 */
package com.ixledex.renderer;

import com.ixledex.math.Color4;
import com.ixledex.math.Color4b;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;

/**
 * Scratch values of the calling thread for filling a {@link Batch}: vectors to compute in, and
 * converters into the arrays {@link Batch#putVertex(float[], float[], float[], byte[])} takes.
 * Each converter returns the same array on every call, so its result is only valid until the next
 * call of that converter.
 */
public final class BatchUtil {

	private static final ThreadLocal<BatchUtil> utils = ThreadLocal.withInitial(BatchUtil::new);

	/** Scratch position */
	public final Vec3 pos = new Vec3();
	/** Scratch texture coordinate */
	public final Vec2 uv = new Vec2();
	/** Scratch normals */
	public final Vec3 nrm = new Vec3();
	public final Vec3 nrm2 = new Vec3();
	/** Scratch homogeneous vector */
	public final Vec4 v4 = new Vec4();
	/** Scratch triangle indices */
	public final int[] face = new int[3];

	/**
	 * Backing arrays of the converters below; each converter writes only its own array.
	 */
	private final float[] posArray = new float[3];
	private final float[] uvArray = new float[2];
	private final float[] uvwArray = new float[3];
	private final float[] nrmArray = new float[3];
	private final byte[] colorArray = new byte[4];

	private BatchUtil() {
	}

	/** @return the scratch values of the calling thread */
	public static BatchUtil get() {
		return utils.get();
	}

	public float[] pos(float x, float y, float z) {
		posArray[0] = x;
		posArray[1] = y;
		posArray[2] = z;
		return posArray;
	}

	public float[] pos(Vec3 v) {
		return pos(v.x, v.y, v.z);
	}

	public float[] uv(float u, float v) {
		uvArray[0] = u;
		uvArray[1] = v;
		return uvArray;
	}

	/** @return 3D texture coordinates, as of a cube map */
	public float[] uv(float u, float v, float w) {
		uvwArray[0] = u;
		uvwArray[1] = v;
		uvwArray[2] = w;
		return uvwArray;
	}

	/**
	 * Copies the vector as it is, without normalizing it.
	 */
	public float[] n(Vec3 v) {
		nrmArray[0] = v.x;
		nrmArray[1] = v.y;
		nrmArray[2] = v.z;
		return nrmArray;
	}

	/** @return the color as RGBA bytes, or null for a null color */
	public byte[] c(Color4b color) {
		// A null color yields null before the array is touched, so an earlier color result stays
		// intact.
		if (color == null)
			return null;
		colorArray[0] = color.r;
		colorArray[1] = color.g;
		colorArray[2] = color.b;
		colorArray[3] = color.a;
		return colorArray;
	}

	/** @return the color as RGBA bytes, or null for a null color */
	public byte[] c(Color4 color) {
		// Fills the shared array through Color4.get and returns whatever that call returns.
		return color == null ? null : color.get(colorArray);
	}

	/** @return the color packed as 0xAARRGGBB, as RGBA bytes */
	public byte[] c(int argb) {
		// Reads the four channels with Color4.intToByte and writes them in RGBA order.
		colorArray[0] = Color4.intToByte(argb, 0);
		colorArray[1] = Color4.intToByte(argb, 1);
		colorArray[2] = Color4.intToByte(argb, 2);
		colorArray[3] = Color4.intToByte(argb, 3);
		return colorArray;
	}

	public byte[] c(float r, float g, float b, float a) {
		colorArray[0] = Color4.floatToByte(r);
		colorArray[1] = Color4.floatToByte(g);
		colorArray[2] = Color4.floatToByte(b);
		colorArray[3] = Color4.floatToByte(a);
		return colorArray;
	}
}
