/*
 * Owns the GPU objects of one piece of geometry as public fields that the renderer fills and
 * reads, plus two counters that only rise when the vertices or the animation change. release frees
 * just the skinning data. destroy calls release first, then frees the vertex array and every
 * buffer, nulling each field so a second destroy does nothing.
 */
package com.ixledex.renderer;

import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;

import collada.BoneMatrixBuffer;
import collada.IndexBuffer;
import collada.SkinBuffers;
import collada.VertexBuffer;

/**
 * The GPU side of a model, geometry, face or vertex data: its buffers and vertex array, and the
 * counters of vertex and animation updates that tell the renderer when to upload again.
 */
public final class HwData implements IDestroyable {

	public HwVao vao;
	public VertexBuffer attribBuffer;
	public VertexBuffer vertexBuffer;
	public VertexBuffer animBuffer;
	public IndexBuffer indexBuffer;
	public BoneMatrixBuffer boneMatrices;
	public SkinBuffers skinBuffers;
	/** Raised by {@link #updateVtx()} when the vertices changed; -1 after a context loss. */
	public long lastVtxUpdate;
	/** Raised by {@link #updateAnim()} when the animation changed; -1 after a context loss. */
	public long lastAnimUpdate;

	/** Marks the vertices as changed. */
	public void updateVtx() {
		// Starts at 0 and only counts up, so a holder of an earlier value can detect a change by
		// comparing.
		++lastVtxUpdate;
	}

	/** Marks the animated state as changed. */
	public void updateAnim() {
		++lastAnimUpdate;
	}

	/**
	 * @return the vertex array of this data, created on first use; null where vertex array objects
	 *         are not supported
	 */
	public HwVao getVao(IGL gl) {
		// When alloc returns null, vao stays null and every later call asks again.
		if (vao == null) {
			vao = HwVao.alloc(gl);
		}
		return vao;
	}

	/** Frees the skinning buffers; the others are kept. */
	public void release(IGLApi api) {
		if (skinBuffers != null) {
			skinBuffers.destroy(api);
			skinBuffers = null;
		}
		// The bone matrices are only dropped here, not destroyed.
		boneMatrices = null;
	}

	/** Frees every buffer and the vertex array. */
	@Override
	public void destroy(IGLApi api) {
		release(api);
		if (vao != null) {
			vao.destroy(api);
			vao = null;
		}
		if (attribBuffer != null) {
			attribBuffer.destroy(api);
			attribBuffer = null;
		}
		if (vertexBuffer != null) {
			vertexBuffer.destroy(api);
			vertexBuffer = null;
		}
		if (animBuffer != null) {
			animBuffer.destroy(api);
			animBuffer = null;
		}
		if (indexBuffer != null) {
			indexBuffer.destroy(api);
			indexBuffer = null;
		}
	}
}
