/*
 * Holds interleaved vertex data in a byte buffer with a float view over it, attribute offsets,
 * update stamps and a GL buffer id with its usage. allocate sizes the storage to byteSize and
 * setBytes swaps it for a given buffer; both reset the lazily made byte view. createGlBuffer
 * creates the id once and destroy deletes it and drops the storage.
 */
package collada;

import com.ixledex.memory.BufferAllocator;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class VertexBuffer implements IDestroyable
{
	private static final int GL_STATIC_DRAW = 35044;
	private static final int GL_DYNAMIC_DRAW = 35048;

	boolean bindPose;
	long lastVtxUpdate;
	long lastAnimUpdate;
	int positionOffset;
	int texCoordOffset;
	int texCoord2Offset;
	int normalOffset;
	int tangentOffset;
	int colorOffset;
	@Deprecated
	ByteBuffer bytes;
	private FloatBuffer floats;
	private ByteBuffer byteView;
	int bufferId;
	int usage;
	int vertexCount;
	int floatsPerVertex;
	int byteSize;

	VertexBuffer()
	{
		this.lastVtxUpdate = 0;
		this.lastAnimUpdate = 0;
		this.bytes = null;
		this.floats = null;
		this.byteView = null;
		this.bufferId = 0;
		this.usage = GL_STATIC_DRAW;
		this.vertexCount = 0;
		this.floatsPerVertex = 0;
		this.byteSize = 0;
		// reset runs last so every attribute offset starts at -1 instead of 0.
		reset();
	}

	/**
	 * The index is in floats and converted to bytes, and the window spans 4 bytes per vertex; the
	 * view is created lazily and reset whenever the bytes change.
	 */
	final ByteBuffer byteView(int index)
	{
		if (this.byteView == null)
		{
			this.byteView = Renderer.duplicateBuffer(this.bytes);
		}
		((Buffer) this.byteView).limit((index << 2) + (this.vertexCount << 2));
		((Buffer) this.byteView).position(index << 2);
		return this.byteView;
	}

	/**
	 * The window runs from the float index to the end of the storage, ignoring vertexCount.
	 */
	final FloatBuffer floatsAt(int index)
	{
		((Buffer) floats).limit(floats.capacity());
		((Buffer) floats).position(index);
		return floats;
	}

	/**
	 * The offset is in floats, and the limit spans vertexCount vertices of size floats each.
	 */
	final FloatBuffer floatView(int vertexOffset, int size)
	{
		((Buffer) floats).limit(vertexOffset + (vertexCount * size));
		((Buffer) floats).position(vertexOffset);
		return floats;
	}

	final void allocate()
	{
		// A byteSize of zero or less drops all storage and views.
		if (byteSize > 0)
		{
			// Storage of enough capacity is kept as is, so its byte view stays valid.
			if ((bytes == null) || (bytes.capacity() < byteSize))
			{
				bytes = BufferAllocator.newByteBuffer(byteSize);
				floats = Renderer.duplicateBuffer(bytes).asFloatBuffer();
				byteView = null;
			}
		} else
		{
			bytes = null;
			floats = null;
			byteView = null;
		}
	}

	final void setBytes(ByteBuffer buffer)
	{
		if (buffer != null)
		{
			bytes = buffer;
			floats = Renderer.duplicateBuffer(buffer).asFloatBuffer();
		} else
		{
			bytes = null;
			floats = null;
		}
		byteView = null;
	}

	final void reset()
	{
		// Every attribute offset goes back to -1, the value an offset has before a layout assigns
		// it.
		colorOffset = -1;
		tangentOffset = -1;
		normalOffset = -1;
		texCoord2Offset = -1;
		texCoordOffset = -1;
		positionOffset = -1;
		bindPose = false;
	}

	final boolean createGlBuffer(IGL api, boolean isStatic)
	{
		if (this.bufferId == 0)
		{
			this.bufferId = api.glGenBuffer();
			// The usage is chosen only when the id is first created; later calls ignore isStatic.
			this.usage = isStatic ? GL_STATIC_DRAW : GL_DYNAMIC_DRAW;
		}
		return this.bufferId != 0;
	}

	@Override
	public final void destroy(IGLApi iglApi)
	{
		if (bufferId != 0)
			iglApi.getGL().glDeleteBuffer(bufferId);
		bufferId = 0;
		// setBytes(null) also clears the byte view, so nothing of the old storage stays reachable
		// here.
		usage = GL_STATIC_DRAW;
		setBytes(null);
	}
}
