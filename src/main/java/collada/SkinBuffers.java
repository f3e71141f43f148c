/*
 * Sums the counts of a mesh's SkinAttribs packets into one IndexBuffer's count, a matrix count and
 * a weight count. allocateData sizes the weight data with two views handed out by byteView and
 * byteViewCopy, createGlBuffer creates the index and array buffer ids, and upload sends the weight
 * data to GL and drops its buffers. The index views given out here read the IndexBuffer's second
 * typed views.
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

public final class SkinBuffers implements IDestroyable
{
	private static final int GL_ARRAY_BUFFER = 34962;
	private static final int GL_STATIC_DRAW = 35044;

	final IndexBuffer indices;
	final int weightCount;
	final int matrixCount;
	final SkinAttribs[] attribs;
	int glBuffer;

	private ByteBuffer data;
	private ByteBuffer view;
	private ByteBuffer viewCopy;

	SkinBuffers(SkinAttribs[] attribs)
	{
		this.attribs = attribs;
		indices = new IndexBuffer();
		int totalVertexCount = 0;
		int totalMatrices = 0;
		int totalWeights = 0;
		for (SkinAttribs a : attribs)
		{
			totalVertexCount += a.count;
			totalMatrices += a.matrixCount;
			totalWeights += a.vertexCount;
		}
		// The index count is the total of the packets' index counts.
		indices.count = totalVertexCount;
		matrixCount = totalMatrices;
		weightCount = totalWeights;
	}

	private void clearData()
	{
		this.data = null;
		this.view = null;
		this.viewCopy = null;
	}

	/**
	 * The offset is in bytes and count is in 4-byte entries, so offset 16 with count 3 gives limit
	 * 28.
	 */
	final ByteBuffer byteView(int offset, int count)
	{
		((Buffer) view).limit(offset + (count << 2));
		((Buffer) view).position(offset);
		return view;
	}

	/**
	 * Valid only while the indices are 32-bit and before upload has cleared their views.
	 */
	final IntBuffer indexIntView(int offset, int count)
	{
		((Buffer) indices._intBuf2).limit(offset + count);
		((Buffer) indices._intBuf2).position(offset);
		return indices._intBuf2;
	}

	final ShortBuffer indexShortView(int offset, int count)
	{
		((Buffer) indices._shortBuf2).limit(offset + count);
		((Buffer) indices._shortBuf2).position(offset);
		return indices._shortBuf2;
	}

	final IndexBuffer subIndices(int offset, int count)
	{
		return indices.subBuffer(offset, count);
	}

	final void allocateData()
	{
		// Each weight takes 8 bytes, so 10 weights need 80 bytes.
		int size = weightCount << 2 << 1;
		if ((data == null) || (data.capacity() < size))
		{
			data = BufferAllocator.newByteBuffer(size);
			view = Renderer.duplicateBuffer(data);
			viewCopy = Renderer.duplicateBuffer(data);
		} else if (data.capacity() > size)
		{
			((Buffer) data).limit(size);
		}
	}

	final void upload(IGL gl)
	{
		if (this.glBuffer == 0)
			return;

		// The sent length is the data limit, which allocateData lowered when it reused larger
		// storage.
		int byteLength = data.limit();
		gl.glBindBuffer(GL_ARRAY_BUFFER, this.glBuffer);
		gl.glBufferData(GL_ARRAY_BUFFER, byteLength, data, GL_STATIC_DRAW);
		gl.glBindBuffer(GL_ARRAY_BUFFER, 0);

		clearData();
	}

	final boolean createGlBuffer(IGL gl)
	{
		// The array buffer is created only after the index buffer succeeded.
		boolean result = indices.createGlBuffer(gl);
		if (result && (glBuffer == 0))
			if ((glBuffer = gl.glGenBuffer()) == 0)
				result = false;
		return result;
	}

	final ByteBuffer byteViewCopy(int offset, int count)
	{
		((Buffer) viewCopy).limit(offset + (count << 2));
		((Buffer) viewCopy).position(offset);
		return viewCopy;
	}

	@Override
	public final void destroy(IGLApi api)
	{
		indices.destroy(api);

		IGL gl = api.getGL();
		if (glBuffer != 0)
			gl.glDeleteBuffer(this.glBuffer);
		glBuffer = 0;
		data = null;
		view = null;
		viewCopy = null;
	}
}
