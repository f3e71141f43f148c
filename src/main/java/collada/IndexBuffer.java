/*
 * Holds a mesh's indices in one allocated byte buffer, typed as 16-bit or 32-bit by the largest
 * index, with a data view and typed views over it. allocate sizes the storage and picks the type,
 * createGlBuffer makes a GL element buffer id, and upload sends the data to it and drops the typed
 * views. subBuffer makes a window over the same storage that carries the same GL id and type.
 */
package collada;

import com.ixledex.memory.BufferAllocator;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public final class IndexBuffer implements IDestroyable
{
	private static final int GL_UNSIGNED_SHORT = 5123;
	private static final int GL_UNSIGNED_INT = 5125;
	private static final int GL_ELEMENT_ARRAY_BUFFER = 34963;
	private static final int GL_STATIC_DRAW = 35044;

	int count;

	private ByteBuffer byteBuffer;
	IntBuffer _intBuf;
	ShortBuffer _shortBuf;
	int _buf;

	private ByteBuffer tDataBuffer;
	IntBuffer _intBuf2;
	ShortBuffer _shortBuf2;
	int type; // 0 = none, otherwise GL_UNSIGNED_SHORT or GL_UNSIGNED_INT

	IndexBuffer()
	{
	}

	private void clearViews()
	{
		_shortBuf = null;
		_shortBuf2 = null;
		_intBuf = null;
		_intBuf2 = null;
	}

	/**
	 * The offset and count are in indices and become bytes by a shift of 1 for shorts or 2 for
	 * ints; for shorts, offset 10 with count 6 gives position 20 and limit 32.
	 */
	final IndexBuffer subBuffer(int offset, int count)
	{
		IndexBuffer copy = new IndexBuffer();
		copy.count = count;
		copy._buf = _buf;
		copy.type = type;
		if (type == GL_UNSIGNED_SHORT)
		{
			offset <<= 1;
			ByteBuffer b = Renderer.duplicateBuffer(byteBuffer);
			((Buffer) b).limit(offset + (count << 1));
			((Buffer) b).position(offset);
			copy.byteBuffer = b;
			copy.tDataBuffer = Renderer.duplicateBuffer(copy.byteBuffer);
			copy._shortBuf = Renderer.duplicateBuffer(copy.byteBuffer).asShortBuffer();
			copy._shortBuf2 = Renderer.duplicateBuffer(copy.byteBuffer).asShortBuffer();
		} else
		{

			offset <<= 2;
			ByteBuffer b = Renderer.duplicateBuffer(byteBuffer);
			((Buffer) b).limit(offset + (count << 2));
			((Buffer) b).position(offset);
			copy.byteBuffer = b;
			copy.tDataBuffer = Renderer.duplicateBuffer(copy.byteBuffer);
			copy._intBuf = Renderer.duplicateBuffer(copy.byteBuffer).asIntBuffer();
			copy._intBuf2 = Renderer.duplicateBuffer(copy.byteBuffer).asIntBuffer();
		}
		return copy;
	}

	/**
	 * Reuses the old storage when it is large enough and sets the limits to the new size. The views made
	 * earlier keep their old extent.
	 */
	final void allocate(int count, int maxIndex)
	{
		this.count = count;
		// The largest index decides the type: 65534 still fits in shorts, while 65535 or more
		// switches to ints.
		if (maxIndex > 0xfffe)
		{
			type = GL_UNSIGNED_INT;

			int size = count << 2;
			if ((byteBuffer == null) || (byteBuffer.capacity() < size))
			{
				byteBuffer = BufferAllocator.newByteBuffer(size);
				tDataBuffer = Renderer.duplicateBuffer(byteBuffer);
				_intBuf = Renderer.duplicateBuffer(byteBuffer).asIntBuffer();
				_intBuf2 = Renderer.duplicateBuffer(byteBuffer).asIntBuffer();
			} else
			{
				((Buffer) byteBuffer).limit(size);
				((Buffer) tDataBuffer).limit(size);
			}
			// When the old storage is reused after a switch from shorts, the int views were nulled
			// before, so they are rebuilt here.
			if (_intBuf == null)
			{
				_intBuf = Renderer.duplicateBuffer(byteBuffer).asIntBuffer();
				_intBuf2 = Renderer.duplicateBuffer(byteBuffer).asIntBuffer();
			}
			_shortBuf = null;
			_shortBuf2 = null;
		} else
		{
			type = GL_UNSIGNED_SHORT;

			int size = count << 1;
			if ((byteBuffer == null) || (byteBuffer.capacity() < size))
			{
				byteBuffer = BufferAllocator.newByteBuffer(size);
				tDataBuffer = Renderer.duplicateBuffer(byteBuffer);
				_shortBuf = Renderer.duplicateBuffer(byteBuffer).asShortBuffer();
				_shortBuf2 = Renderer.duplicateBuffer(byteBuffer).asShortBuffer();
			} else
			{
				((Buffer) byteBuffer).limit(size);
				((Buffer) tDataBuffer).limit(size);
			}
			if (_shortBuf == null)
			{
				_shortBuf = Renderer.duplicateBuffer(byteBuffer).asShortBuffer();
				_shortBuf2 = Renderer.duplicateBuffer(byteBuffer).asShortBuffer();
			}
			_intBuf = null;
			_intBuf2 = null;
		}

	}

	final void upload(IGL gl)
	{
		// Nothing is sent until createGlBuffer has produced an id.
		if (_buf == 0)
			return;

		// The byte count comes from count and type rather than from the buffer limit.
		int dataSize = count * ((type == GL_UNSIGNED_SHORT) ? 2 : 4);
		gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, _buf);
		gl.glBufferData(GL_ELEMENT_ARRAY_BUFFER, dataSize, tDataBuffer, GL_STATIC_DRAW);
		gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);

		// After upload only byteBuffer and tDataBuffer remain; the typed views must be rebuilt by
		// allocate before indices are written again.
		clearViews();
	}

	final boolean createGlBuffer(IGL gl)
	{
		if (_buf == 0)
			_buf = gl.glGenBuffer();
		// A zero id means GL gave no buffer; the next call tries again.
		return _buf != 0;
	}

	@Override
	public final void destroy(IGLApi api)
	{
		if (_buf != 0)
			api.getGL().glDeleteBuffer(_buf);
		_buf = 0;
		byteBuffer = null;
		tDataBuffer = null;
		_shortBuf = null;
		_shortBuf2 = null;
		_intBuf = null;
		_intBuf2 = null;
		type = 0;
	}
}
