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

	boolean dirty;
	long address;
	long offset;
	int locationF;
	int locationG;
	int locationH;
	int locationI;
	int locationJ;
	int locationK;
	@Deprecated
	ByteBuffer bytes;
	private FloatBuffer floats;
	private ByteBuffer byteView;
	int glBuffer;
	int usage;
	int stride;
	int spare;
	int byteSize;

	VertexBuffer()
	{
		this.address = 0;
		this.offset = 0;
		this.bytes = null;
		this.floats = null;
		this.byteView = null;
		this.glBuffer = 0;
		this.usage = GL_STATIC_DRAW;
		this.stride = 0;
		this.spare = 0;
		this.byteSize = 0;
		reset();
	}

	/**
	 * The index and stride are in floats and converted to bytes; the view is created lazily and
	 * reset whenever the bytes change.
	 */
	final ByteBuffer byteView(int index)
	{
		if (this.byteView == null)
		{
			this.byteView = Renderer.duplicateBuffer(this.bytes);
		}
		((Buffer) this.byteView).limit((index << 2) + (this.stride << 2));
		((Buffer) this.byteView).position(index << 2);
		return this.byteView;
	}

	/**
	 * Leaves the window open up to the full capacity.
	 */
	final FloatBuffer floatView(int index)
	{
		((Buffer) floats).limit(floats.capacity());
		((Buffer) floats).position(index);
		return floats;
	}

	/**
	 * The offset is in floats, and the limit spans vertexCount vertices of stride floats each.
	 */
	final FloatBuffer floatView(int vertexOffset, int vertexCount)
	{
		((Buffer) floats).limit(vertexOffset + (stride * vertexCount));
		((Buffer) floats).position(vertexOffset);
		return floats;
	}

	/**
	 * Keeps the existing storage when it is big enough. A byteSize of zero or less releases
	 * everything.
	 */
	final void allocate()
	{
		if (byteSize > 0)
		{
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
		locationK = -1;
		locationJ = -1;
		locationI = -1;
		locationH = -1;
		locationG = -1;
		locationF = -1;
		dirty = false;
	}

	/**
	 * Usage is fixed at the first successful creation; later calls keep it.
	 */
	final boolean createGlBuffer(IGL api, boolean isStatic)
	{
		if (this.glBuffer == 0)
		{
			this.glBuffer = api.glGenBuffer();
			this.usage = isStatic ? GL_STATIC_DRAW : GL_DYNAMIC_DRAW;
		}
		return this.glBuffer != 0;
	}

	@Override
	public final void destroy(IGLApi iglApi)
	{
		if (glBuffer != 0)
			iglApi.getGL().glDeleteBuffer(glBuffer);
		glBuffer = 0;
		usage = GL_STATIC_DRAW;
		setBytes(null);
	}
}
