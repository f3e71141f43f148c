/*
 * Mirrors the context's attribute and client-state enables in per-location flags and a four-bit
 * mask, so a setup issues only the enable and disable calls that differ from the previous one.
 * Each setup marks what it uses between bind and bindEnd, and bindEnd then turns off the rest.
 * Per-location pointer records let a repeated offset pointer into the same buffer be skipped. An
 * instance either owns a vertex array object, whose state survives between draws, or has id 0 and
 * drives the context directly.
 */
package com.ixledex.renderer;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * The vertex attribute setup of a draw call: a GL vertex array object where the context has them
 * ({@link #alloc(IGL)}), else the same calls made on the context itself ({@link #empty(IGL)}).
 * A setup runs {@link #bind(IGL)}, the buffer and attribute calls, then {@link #bindEnd(IGL)},
 * which disables the attributes the previous setup used and this one did not; after the draw,
 * {@link #unbind(IGL)} restores the unbound state.
 * <p>
 * A cachable vertex array keeps the attribute pointers it was given and skips the calls that
 * would set the same again; {@link #nonCachabled()} turns that off for arrays shared by many
 * draws.
 */
public final class HwVao implements IDestroyable {

	/** The client states, in the order of their bit in the state masks. */
	private static final int[] CLIENT_STATES = { IGL.GL_VERTEX_ARRAY, IGL.GL_NORMAL_ARRAY, IGL.GL_COLOR_ARRAY, IGL.GL_TEXTURE_COORD_ARRAY };

	/** The attribute pointer last set for one location, when it points into a buffer. */
	private static final class AttribPointer {
		/**
		 * -1 never equals a tracked array buffer id, so the first offset pointer at a location
		 * always reaches GL.
		 */
		int buffer = -1;
		int size;
		int type;
		boolean normalized;
		int stride;
		long offset;
		/**
		 * Starts at 0, the GL default, so a divisor call is made only once a location needs
		 * another value.
		 */
		int divisor;

		boolean matches(int buffer, int size, int type, boolean normalized, int stride, long offset) {
			return this.buffer == buffer && this.size == size && this.type == type && this.normalized == normalized
					&& this.stride == stride && this.offset == offset;
		}
	}

	/**
	 * 0 means no vertex array object: either one made by empty or one already destroyed.
	 */
	private int id;
	private boolean cachable = true;

	private int arrayBuffer;
	private AttribPointer[] pointers = new AttribPointer[16];
	/** The attribute locations enabled in GL, and those used by the current setup. */
	private boolean[] enabled = new boolean[16];
	private boolean[] used = new boolean[16];
	/**
	 * Bit i stands for CLIENT_STATES[i]: 1 vertex, 2 normal, 4 color, 8 texture coordinates.
	 */
	private int enabledClientStates;
	private int usedClientStates;

	private HwVao(int id) {
		this.id = id;
	}

	/** @return a new GL vertex array object, or null where the context has none */
	public static HwVao alloc(IGL gl) {
		if (!gl.isSupported(GLApiExt.vao))
			return null;
		int id = gl.glGenVertexArray();
		return id != 0 ? new HwVao(id) : null;
	}

	/** @return a setup made directly on the context, without a vertex array object */
	public static HwVao empty(IGL gl) {
		// The context is not used; with id 0, bind, unbind and destroy skip the vertex array
		// calls.
		return new HwVao(0);
	}

	/** @return whether this has a GL vertex array object */
	public boolean isValid() {
		return id != 0;
	}

	/** Makes every setup call reach GL, see the class comment. */
	public void nonCachabled() {
		cachable = false;
	}

	/** Begins a setup: binds the vertex array, with no array and no element buffer bound. */
	public void bind(IGL gl) {
		if (id != 0) {
			gl.glBindVertexArray(id);
		}
		// In GL the element array binding belongs to the bound vertex array, so it is cleared here
		// and must be set again with bindBuffer for an indexed draw.
		gl.glBindBuffer(IGL.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, 0);
		arrayBuffer = 0;
		// Clearing the used marks lets bindEnd tell this setup's attributes from the previous
		// setup's.
		java.util.Arrays.fill(used, false);
		usedClientStates = 0;
	}

	/** Binds a buffer; the attribute pointers given with an offset refer to the array buffer. */
	public void bindBuffer(IGL gl, int target, int buffer) {
		gl.glBindBuffer(target, buffer);
		if (target == IGL.GL_ARRAY_BUFFER) {
			arrayBuffer = buffer;
		}
	}

	private void ensureCapacity(int location) {
		if (location >= enabled.length) {
			// Example: 16 slots and location 20 grow to max(21, 32) = 32; location 40 grows them
			// to 41.
			int n = Math.max(location + 1, enabled.length * 2);
			enabled = java.util.Arrays.copyOf(enabled, n);
			used = java.util.Arrays.copyOf(used, n);
			pointers = java.util.Arrays.copyOf(pointers, n);
		}
	}

	/** Enables the attribute in GL if needed and marks it as used by this setup. */
	private void enable(IGL gl, int location, int divisor) {
		ensureCapacity(location);
		used[location] = true;
		if (!enabled[location]) {
			gl.glEnableVertexAttribArray(location);
			enabled[location] = true;
		}
		AttribPointer p = pointers[location];
		if (p == null) {
			p = pointers[location] = new AttribPointer();
		}
		// Without instancing support the record keeps its old divisor, so the call is tried again
		// each time.
		if (p.divisor != divisor && gl.isSupported(GLApiExt.instancing)) {
			gl.glVertexAttribDivisor(location, divisor);
			p.divisor = divisor;
		}
	}

	/**
	 * Points an attribute at the bound array buffer.
	 *
	 * @param location the attribute location; a negative one is skipped
	 * @param offset the byte offset into the array buffer
	 * @param divisor 0 for per vertex data, else the number of instances per element
	 */
	public void enableVertexAttribArray(IGL gl, int location, int size, int type, boolean normalized, int stride, long offset, int divisor) {
		// A negative location, as GL reports for an attribute a shader lacks, is skipped.
		if (location < 0)
			return;
		enable(gl, location, divisor);
		AttribPointer p = pointers[location];
		// Example: on a cachable array, buffer 5, size 3, GL_FLOAT, stride 32 and offset 0 given
		// twice in a row send the pointer once. The record is updated only when GL is called.
		if (!cachable || !p.matches(arrayBuffer, size, type, normalized, stride, offset)) {
			gl.glVertexAttribPointer(location, size, type, normalized, stride, offset);
			p.buffer = arrayBuffer;
			p.size = size;
			p.type = type;
			p.normalized = normalized;
			p.stride = stride;
			p.offset = offset;
		}
	}

	/** Points a float attribute at client memory. */
	public void enableVertexAttribArray(IGL gl, int location, int size, boolean normalized, int stride, FloatBuffer data, int divisor) {
		if (location < 0)
			return;
		// The buffer is unbound first because GL reads a pointer as an offset while an array
		// buffer is bound.
		bindClientMemory(gl);
		enable(gl, location, divisor);
		gl.glVertexAttribPointer(location, size, IGL.GL_FLOAT, normalized, stride, data);
		// Marks the record as client memory, so the next offset pointer at this location is never
		// skipped.
		pointers[location].buffer = -1;
	}

	/** Points an unsigned byte attribute at client memory. */
	public void enableVertexAttribArray(IGL gl, int location, int size, boolean normalized, int stride, ByteBuffer data, int divisor) {
		if (location < 0)
			return;
		bindClientMemory(gl);
		enable(gl, location, divisor);
		gl.glVertexAttribPointer(location, size, IGL.GL_UNSIGNED_BYTE, normalized, stride, data);
		pointers[location].buffer = -1;
	}

	/** Client memory pointers need no array buffer bound. */
	private void bindClientMemory(IGL gl) {
		if (arrayBuffer != 0) {
			gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, 0);
			arrayBuffer = 0;
		}
	}

	private static int clientStateBit(int array) {
		for (int i = 0; i < CLIENT_STATES.length; ++i) {
			// Example: GL_COLOR_ARRAY sits at index 2 and gets bit 4; an array not in the table
			// throws.
			if (CLIENT_STATES[i] == array)
				return 1 << i;
		}
		throw new IllegalArgumentException("Unknown client state: " + array);
	}

	private void enableClientState(IGL gl, int array) {
		int bit = clientStateBit(array);
		usedClientStates |= bit;
		// Only the first enable of a state reaches GL; later ones just mark it used.
		if ((enabledClientStates & bit) == 0) {
			gl.glEnableClientState(array);
			enabledClientStates |= bit;
		}
	}

	/**
	 * Fixed pipeline: enables a client state array and points it at the bound array buffer.
	 *
	 * @param array GL_VERTEX_ARRAY, GL_NORMAL_ARRAY, GL_COLOR_ARRAY or GL_TEXTURE_COORD_ARRAY
	 * @param offset the byte offset into the array buffer
	 */
	public void enableClientState(IGL gl, int array, int size, int type, int stride, long offset) {
		enableClientState(gl, array);
		switch (array) {
			case IGL.GL_VERTEX_ARRAY:
				gl.glVertexPointer(size, type, stride, offset);
				break;
			case IGL.GL_NORMAL_ARRAY:
				gl.glNormalPointer(type, stride, offset);
				break;
			case IGL.GL_COLOR_ARRAY:
				gl.glColorPointer(size, type, stride, offset);
				break;
			// clientStateBit has already thrown for any other array, so this branch serves only
			// GL_TEXTURE_COORD_ARRAY.
			default:
				gl.glTexCoordPointer(size, type, stride, offset);
				break;
		}
	}

	/** Fixed pipeline: enables a float client state array in client memory. */
	public void enableClientState(IGL gl, int array, int size, int type, int stride, FloatBuffer data) {
		bindClientMemory(gl);
		enableClientState(gl, array);
		switch (array) {
			case IGL.GL_VERTEX_ARRAY:
				gl.glVertexPointer(size, type, stride, data);
				break;
			case IGL.GL_NORMAL_ARRAY:
				gl.glNormalPointer(type, stride, data);
				break;
			case IGL.GL_TEXTURE_COORD_ARRAY:
				gl.glTexCoordPointer(size, type, stride, data);
				break;
			default:
				throw new IllegalArgumentException("No float pointer for client state: " + array);
		}
	}

	/** Fixed pipeline: enables the color client state array in client memory. */
	public void enableClientState(IGL gl, int array, int size, int type, int stride, ByteBuffer data) {
		// Checked before any GL call, so a wrong array leaves the state untouched.
		if (array != IGL.GL_COLOR_ARRAY)
			throw new IllegalArgumentException("No byte pointer for client state: " + array);
		bindClientMemory(gl);
		enableClientState(gl, array);
		gl.glColorPointer(size, type, stride, data);
	}

	/** Ends the setup: disables what the previous setup enabled and this one did not use. */
	public void bindEnd(IGL gl) {
		// Walks every slot, grown ones included, since any of them may be enabled.
		for (int i = 0; i < enabled.length; ++i) {
			if (enabled[i] && !used[i]) {
				gl.glDisableVertexAttribArray(i);
				enabled[i] = false;
			}
		}
		// Example: enabled 0b0111 and used 0b0101 leave 0b0010, so only the normal array is
		// disabled and the mask becomes 0b0101.
		int unused = enabledClientStates & ~usedClientStates;
		for (int i = 0; i < CLIENT_STATES.length; ++i) {
			if ((unused & (1 << i)) != 0) {
				gl.glDisableClientState(CLIENT_STATES[i]);
			}
		}
		enabledClientStates &= usedClientStates;
	}

	/** Unbinds the vertex array and the buffers after the draw. */
	public void unbind(IGL gl) {
		// The vertex array is unbound before the buffers, so clearing the element binding does not
		// change its state.
		if (id != 0) {
			gl.glBindVertexArray(0);
		}
		gl.glBindBuffer(IGL.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, 0);
		arrayBuffer = 0;
	}

	/** Deletes the GL vertex array object. */
	@Override
	public void destroy(IGLApi api) {
		// Resetting id makes a second destroy do nothing and turns later binds into direct context
		// setups.
		if (id != 0) {
			api.getGL().glDeleteVertexArray(id);
			id = 0;
		}
	}
}
