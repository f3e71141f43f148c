/*
 * Keeps a pair of GL buffer objects, one for vertex data and one for indices, and streams batches
 * into them. upload appends a batch after the previous one and records where its attribute blocks
 * start. draw binds those buffers into a VAO and issues one indexed draw per polygon type of the
 * batch. The buffers are created lazily on the first upload. When a batch does not fit, the
 * buffers are re-specified, which discards earlier contents and restarts writing at offset zero.
 * draw uses the offsets and layout flags of the latest upload, so a batch must be uploaded before
 * it is drawn.
 */
package collada;

import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.renderer.HwVao;

import java.nio.ByteBuffer;

public final class BatchBuffer implements IDestroyable {
	/**
	 * GL buffer id; 0 means not generated yet or already destroyed, which makes ensureBuffers
	 * create it.
	 */
	private int vertexBuffer;
	private boolean hasTexCoords;
	private boolean hasNormals;
	/**
	 * Byte offset of the latest upload's vertex data within vertexBuffer; draw adds the attribute
	 * block offsets to it.
	 */
	private int vertexOffset;
	private boolean hasColors;
	/**
	 * Bytes of vertexBuffer in use, rounded up to a multiple of four; the next upload starts here.
	 */
	private int vertexUsed;
	private int indexBuffer;
	/**
	 * Capacities are in bytes; 2048 is the size used when ensureBuffers first allocates.
	 */
	private int indexCapacity = 2048;
	private int indexOffset;
	private int indexUsed;
	/**
	 * Attribute block offsets are relative to vertexOffset; positions start at 0.
	 */
	private int texCoordOffset = 0;
	private int normalOffset = 0;
	private int colorOffset = 0;
	private int vertexCapacity = 2048;

	// Next multiple of 1024 above the count.
	private static final int roundUpVertexCount(int count) {
		// Example: 1500 gives (1 + 1) << 10 = 2048, while 2048 itself gives 3072, since an exact
		// multiple still moves up.
		return ((count / 1024) + 1) << 10;
	}

	private final void allocVertexBuffer(IGL gl, int byteCount) {
		// Re-specifying the store drops what was in it, so offset and usage restart at zero.
		this.vertexCapacity = byteCount;
		this.vertexOffset = 0;
		this.vertexUsed = 0;
		allocBuffer(gl, this.vertexBuffer, IGL.GL_ARRAY_BUFFER, byteCount);
	}

	private static final void allocBuffer(IGL gl, int id, int target, int byteCount) {
		// A size of zero skips glBufferData and leaves the store as it was.
		if(byteCount > 0) {
			gl.glBindBuffer(target, id);
			// Passing null only reserves storage; the data arrives later through glBufferSubData
			// in upload.
			gl.glBufferData(target, byteCount, null, IGL.GL_STREAM_DRAW);
			gl.glBindBuffer(target, 0);
		}

	}

	public static final boolean isVboSupported(IGL gl) {
		return gl.isSupported(GLApiExt.vbo);
	}

	/**
	 * Example: 13 has remainder 1, so 13 / 4 = 3, plus one gives 4, times four gives 16; 12 stays
	 * 12.
	 */
	private static final int alignToFour(int number) {
		int remainder = number % 4;
		int oneMore = remainder == 0?0:1;
		number /= 4;
		number += oneMore;
		number <<= 2;
		return number;
	}

	private final void allocIndexBuffer(IGL gl, int byteCount) {
		this.indexCapacity = byteCount;
		this.indexOffset = 0;
		this.indexUsed = 0;
		allocBuffer(gl, this.indexBuffer, IGL.GL_ELEMENT_ARRAY_BUFFER, byteCount);
	}

	private final boolean ensureBuffers(IGL gl) {
		// Both draw paths need buffer objects, so missing VBO support is an error rather than a
		// fallback.
		if(!isVboSupported(gl)) {
			throw new IllegalStateException();
		} else {
			if(this.vertexBuffer == 0) {
				this.vertexBuffer = gl.glGenBuffer();
				this.allocVertexBuffer(gl, this.vertexCapacity);
			}

			if(this.indexBuffer == 0) {
				this.indexBuffer = gl.glGenBuffer();
				this.allocIndexBuffer(gl, this.indexCapacity);
			}

			// False if glGenBuffer returned 0 for either buffer; upload then does nothing.
			return this.vertexBuffer != 0 && this.indexBuffer != 0;
		}
	}

	/**
	 * count is the instance count. Positions are three floats and colors four normalized unsigned
	 * bytes. Each attribute sits in its own tightly packed block (stride 0) at vertexOffset plus
	 * its block offset.
	 */
	public final void draw(IGL gl, int count, HwVao vao, Batch batch, boolean useVa, int positionLoc, int texCoordLoc, int normalLoc, int colorLoc) {
		vao.bind(gl);
		vao.bindBuffer(gl, IGL.GL_ARRAY_BUFFER, this.vertexBuffer);
		vao.bindBuffer(gl, IGL.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer);
		// useVa selects generic vertex attributes at the given locations; otherwise fixed-function
		// client arrays are used and the location arguments are ignored.
		if(useVa) {
			vao.enableVertexAttribArray(gl, positionLoc, 3, IGL.GL_FLOAT, false, 0, this.vertexOffset, 0);
			if(this.hasTexCoords) {
				vao.enableVertexAttribArray(gl, texCoordLoc, batch.texCoordSize, IGL.GL_FLOAT, false, 0, this.vertexOffset + this.texCoordOffset, 0);
			}

			if(this.hasNormals) {
				vao.enableVertexAttribArray(gl, normalLoc, 3, IGL.GL_FLOAT, false, 0, this.vertexOffset + this.normalOffset, 0);
			}

			if(this.hasColors) {
				vao.enableVertexAttribArray(gl, colorLoc, 4, IGL.GL_UNSIGNED_BYTE, true, 0, this.vertexOffset + this.colorOffset, 0);
			}
		} else {
			vao.enableClientState(gl, IGL.GL_VERTEX_ARRAY, 3, IGL.GL_FLOAT, 0, this.vertexOffset);
			if(this.hasTexCoords) {
				vao.enableClientState(gl, IGL.GL_TEXTURE_COORD_ARRAY, batch.texCoordSize, IGL.GL_FLOAT, 0, this.vertexOffset + this.texCoordOffset);
			}

			if(this.hasNormals) {
				vao.enableClientState(gl, IGL.GL_NORMAL_ARRAY, 3, IGL.GL_FLOAT, 0, this.vertexOffset + this.normalOffset);
			}

			if(this.hasColors) {
				vao.enableClientState(gl, IGL.GL_COLOR_ARRAY, 4, IGL.GL_UNSIGNED_BYTE, 0, this.vertexOffset + this.colorOffset);
			}
		}

		vao.bindEnd(gl);
		batch.bindUserAttributes(gl, vao);
		int post = batch.getNumVerticesToRender();
		int indexType = batch.useShortIndices?IGL.GL_UNSIGNED_SHORT:IGL.GL_UNSIGNED_INT;
		// This is the byte size of one index, used to turn batch.indexOffsets from index counts
		// into byte offsets; with short indices an offset of 300 becomes 600 bytes.
		int vertexSize = batch.useShortIndices?2:4;

		for(Batch.PolygonType ptype : Batch.PolygonType.VALUES) {
			int index = ptype.ordinal();
			int indexCount = batch.indexCounts[index];
			if(indexCount > 0) {
				int offset = batch.indexOffsets[index] * vertexSize;
				// A count above 1 draws instanced; 0 or 1 draws a single plain copy.
				if(count > 1) {
					gl.glDrawElementsInstanced(ptype.getGlPolygonType(), indexCount, indexType, this.indexOffset + offset, count);
				} else {
					gl.glDrawElements(ptype.getGlPolygonType(), indexCount, indexType, this.indexOffset + offset);
				}

				// Only the first draw of the batch counts its vertices.
				BatchProfile profile = BatchProfile.get();
				profile.newBatch(indexCount, post);
				post = 0;
			}
		}

		vao.unbind(gl);
	}

	public final void upload(IGL gl, Batch batch, boolean texCoords, boolean normals, boolean colors) {
		if(this.ensureBuffers(gl)) {
			// New data is appended after what earlier uploads left, starting on a four-byte
			// boundary.
			this.vertexOffset = this.vertexUsed;
			this.indexOffset = this.indexUsed;
			this.hasTexCoords = texCoords;
			this.hasNormals = normals;
			this.hasColors = colors;
			this.texCoordOffset = 0;
			this.normalOffset = 0;
			this.colorOffset = 0;
			// When the batch's own byteBuffer already holds the requested attributes, it is sent
			// as is with the batch's block offsets; otherwise the blocks are laid out here and
			// packed by copyInto.
			boolean preBatched = batch.isFilled(texCoords, normals, colors);
			int vertexByteCount;
			if(preBatched) {
				vertexByteCount = batch.getByteCount(texCoords, normals, colors);
				this.texCoordOffset = batch.texCoordOffset;
				this.normalOffset = batch.normalOffset;
				this.colorOffset = batch.colorOffset;
			} else {
				vertexByteCount = batch.getVertexByteCount();
				// Blocks follow the positions in the order texcoords, normals, colors; for
				// example, 1200 position bytes and 800 texcoord bytes put normals at 2000.
				if(texCoords) {
					this.texCoordOffset = vertexByteCount;
					vertexByteCount += batch.getTexCoordByteCount();
				}

				if(normals) {
					this.normalOffset = vertexByteCount;
					vertexByteCount += batch.getNormalByteCount();
				}

				if(colors) {
					this.colorOffset = vertexByteCount;
					vertexByteCount += batch.getColorByteCount();
				}
			}

			// Index bytes run from the index buffer's position to its limit.
			int indexByteCount = batch.indexBuffer.remaining();
			int vertexSpace = this.vertexCapacity - this.vertexOffset;
			if(vertexSpace < vertexByteCount) {
				// If the buffer is big enough overall, it is only re-specified at the same size,
				// so the batch lands at offset 0. For example, capacity 2048 with 1600 used and a
				// 1000-byte batch reuses 2048, while a 3000-byte batch grows it to 3072.
				int nextVertexCapacity = this.vertexCapacity < vertexByteCount?roundUpVertexCount(vertexByteCount):this.vertexCapacity;
				this.allocVertexBuffer(gl, nextVertexCapacity);
			}

			int indexSpace = this.indexCapacity - this.indexOffset;
			if(indexSpace < indexByteCount) {
				int nextIndexCapacity = this.indexCapacity < indexByteCount?roundUpVertexCount(indexByteCount):this.indexCapacity;
				this.allocIndexBuffer(gl, nextIndexCapacity);
			}

			gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, this.vertexBuffer);
			gl.glBindBuffer(IGL.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer);
			if(preBatched) {
				gl.glBufferSubData(IGL.GL_ARRAY_BUFFER, this.vertexOffset, batch.byteBuffer);
			} else {
				// temp comes from the pool scope opened by push, so it is uploaded before pop ends
				// that scope.
				BufferPool.push();
				ByteBuffer temp = BufferPool.useByteBuffer(vertexByteCount);
				batch.copyInto(temp, texCoords, normals, colors);
				gl.glBufferSubData(IGL.GL_ARRAY_BUFFER, this.vertexOffset, temp);
				BufferPool.pop();
			}

			gl.glBufferSubData(IGL.GL_ELEMENT_ARRAY_BUFFER, this.indexOffset, batch.indexBuffer);
			gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, 0);
			gl.glBindBuffer(IGL.GL_ELEMENT_ARRAY_BUFFER, 0);
			// Example: offset 0 and 1202 bytes give 1204 as the next start.
			this.vertexUsed = alignToFour(this.vertexOffset + vertexByteCount);
			this.indexUsed = alignToFour(this.indexOffset + indexByteCount);
		}
	}

	/**
	 * Compares against the flags recorded by the last upload.
	 */
	public final boolean matchesLayout(boolean useTexCoords, boolean useNormals, boolean useColors) {
		return this.hasTexCoords == useTexCoords && this.hasNormals == useNormals && this.hasColors == useColors;
	}

	@Override
	public final void destroy(IGLApi glApi) {
		IGL gl = glApi.getGL();
		if(this.vertexBuffer != 0) {
			gl.glDeleteBuffer(this.vertexBuffer);
			this.vertexBuffer = 0;
		}

		if(this.indexBuffer != 0) {
			gl.glDeleteBuffer(this.indexBuffer);
			this.indexBuffer = 0;
		}

	}
}
