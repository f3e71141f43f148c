/*
 * Holds bone matrices of 16 floats each in one allocated byte buffer with a float view over it,
 * and hands out windows on that view by float offset; clear drops both buffers and zeroes the
 * update stamp.
 */
package collada;

import com.ixledex.memory.BufferAllocator;
import com.ixledex.renderer.Renderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class BoneMatrixBuffer
{
	public long lastAnimUpdate;
	private ByteBuffer bytes;
	private FloatBuffer floatView;

	BoneMatrixBuffer()
	{
	}

	/**
	 * The offset is in floats and count is in matrices, so offset 32 with count 2 gives position
	 * 32 and limit 64.
	 */
	final FloatBuffer getMatrices(int offset, int count)
	{
		((Buffer) floatView).limit(offset + (count << 4));
		((Buffer) floatView).position(offset);
		return floatView;
	}

	public final void clear()
	{
		this.floatView = null;
		this.bytes = null;
		this.lastAnimUpdate = 0;
	}

	final void allocate(int count)
	{
		// Each matrix is 16 floats of 4 bytes, so 3 matrices need 192 bytes.
		int size = (count << 4) << 2;
		if ((bytes == null) || (bytes.capacity() < size))
		{
			bytes = BufferAllocator.newByteBuffer(size);
			floatView = Renderer.duplicateBuffer(bytes).asFloatBuffer();
			return;
		} else if (bytes.capacity() > size)
		{
			((Buffer) bytes).limit(size);
		}
	}
}
