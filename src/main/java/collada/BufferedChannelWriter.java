/*
 * Buffers typed values in a direct ByteBuffer with a caller-chosen byte order and writes them to a
 * WritableByteChannel when the next item does not fit, on flush, or on close. Every write first
 * calls ensureAvailable, which flushes when too few bytes remain. Single values are stored through
 * a typed view, and the buffer position is then advanced by hand. Bulk writes loop: each pass
 * fills as many whole elements as still fit, advances the position, and flushes when the buffer is
 * full. Between flushes the buffer position counts the bytes still pending.
 */
package collada;

import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.MathFunc;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.WritableByteChannel;

/** This implementation of an IByteOutputStream uses a lower implementation
	in terms of a byte writable channel called WritableByteChannel with an internal
	ByteBuffer to cache output data first and write out larger blocks to the channel
	only when it is full. After closing the output stream, a flush operation
	is performed and after that the channel is closed on the lower level as well.*/
public final class BufferedChannelWriter implements IByteOutputStream
{

	private final WritableByteChannel channel;
	/**
	 * Its position is the number of pending bytes; flush resets it to zero.
	 */
	private final ByteBuffer buffer;

	public BufferedChannelWriter(final WritableByteChannel channel,final ByteOrder order,final int bufferSize)
	{
		this.channel = channel;
		this.buffer = ByteBuffer.allocateDirect(bufferSize);
		// Typed views made by asCharBuffer and similar calls take this byte order when created, so
		// multi-byte values are stored in the order given to the constructor.
		this.buffer.order(order);
	}
	private void ensureAvailable(final int bytes) throws IOException
	{
		// A flush empties the whole buffer, so bufferSize must be at least 8 for a long or double
		// to fit afterwards.
		if(bytes>this.buffer.remaining())
			flush();
	}
	@Override public final void close() throws IOException
	{
		flush();
		// Flushing first ensures pending bytes reach the channel before it is closed.
		this.channel.close();
	}
	@Override public final void flush() throws IOException
	{
		final int position = this.buffer.position();
		// With nothing pending, the channel is not touched.
		if(position>0)
		{
			((Buffer)buffer).position(0);
			((Buffer)buffer).limit(position);
			// A single channel.write may accept fewer bytes than offered, so the call repeats
			// until the exposed range is drained.
			while(buffer.hasRemaining())
				channel.write(buffer);
			((Buffer)buffer).clear();
		}
	}

	@Override public final void writeByte(final byte value) throws IOException
	{
		ensureAvailable(Byte.SIZE / Byte.SIZE);

		buffer.put(value);
	}
	@Override public final void writeBytes(final byte[] values, int offset, int length) throws IOException
	{
		while(length>0)
		{
			// This only flushes when the buffer is completely full, which guarantees room for at
			// least one byte below.
			ensureAvailable(Byte.SIZE / Byte.SIZE);

			final int written;
			// An empty buffer lets the array go straight to the channel without copying. For
			// example, with 100 bytes free and 300 to write, the first pass copies 100, the next
			// pass flushes, and the remaining 200 go directly.
			if(buffer.position()==0)
				written = channel.write(ByteBuffer.wrap(values,offset,length));
			else
			{
				written = MathFunc.min(length,buffer.remaining());
				buffer.put(values,offset,written);
			}

			offset += written;
			length -= written;
		}
	}
	@Override public final void writeChar(final char value) throws IOException
	{
		ensureAvailable(Character.SIZE / Byte.SIZE);

		// The view starts at the buffer's current position, but writing through it does not move
		// that position, hence the manual advance.
		buffer.asCharBuffer().put(value);
		((Buffer)buffer).position(buffer.position() + (Character.SIZE / Byte.SIZE));
	}
	@Override public final void writeChars(final char[] values,int offset,int length) throws IOException
	{
		while(length>0)
		{
			ensureAvailable(Character.SIZE / Byte.SIZE);

			final CharBuffer cb = buffer.asCharBuffer();
			// The view's remaining() counts whole chars, i.e. free bytes divided by two. With 7
			// bytes free, 3 chars are stored and the position moves by 6. On the next pass 1 byte
			// is left, so ensureAvailable flushes and that byte stays unused.
			final int count = MathFunc.min(length,cb.remaining());
			cb.put(values,offset,count);
			offset += count;
			length -= count;
			((Buffer)buffer).position(buffer.position() + (count << 1));
		}
	}
	@Override public final void writeDouble(final double value) throws IOException
	{
		ensureAvailable(Double.SIZE / Byte.SIZE);

		buffer.asDoubleBuffer().put(value);
		((Buffer)buffer).position(buffer.position() + (Double.SIZE / Byte.SIZE));
	}
	@Override public final void writeDoubles(final double[] values,int offset,int length) throws IOException
	{
		while(length>0)
		{
			ensureAvailable(Double.SIZE / Byte.SIZE);

			final DoubleBuffer db = buffer.asDoubleBuffer();
			final int count = MathFunc.min(length,db.remaining());
			db.put(values,offset,count);
			offset += count;
			length -= count;
			((Buffer)buffer).position(buffer.position() + (count << 3));
		}
	}
	@Override public final void writeFloat(final float value) throws IOException
	{
		ensureAvailable(Float.SIZE / Byte.SIZE);

		buffer.asFloatBuffer().put(value);
		((Buffer)buffer).position(buffer.position() + (Float.SIZE / Byte.SIZE));
	}
	@Override public final void writeFloats(final float[] values,int offset,int length) throws IOException
	{
		while(length>0)
		{
			ensureAvailable(Float.SIZE / Byte.SIZE);

			final FloatBuffer fb = buffer.asFloatBuffer();
			final int count = MathFunc.min(length,fb.remaining());
			fb.put(values,offset,count);
			offset += count;
			length -= count;
			((Buffer)buffer).position(buffer.position() + (count << 2));
		}
	}
	@Override public final void writeInt(final int value) throws IOException
	{
		ensureAvailable(Integer.SIZE / Byte.SIZE);

		buffer.asIntBuffer().put(value);
		((Buffer)buffer).position(buffer.position() + (Integer.SIZE / Byte.SIZE));
	}
	@Override public final void writeInts(final int[] values,int offset,int length) throws IOException
	{
		while(length>0)
		{
			ensureAvailable(Integer.SIZE / Byte.SIZE);

			final IntBuffer ib = buffer.asIntBuffer();
			final int count = MathFunc.min(length,ib.remaining());
			ib.put(values,offset,count);
			offset += count;
			length -= count;
			((Buffer)buffer).position(buffer.position() + (count << 2));
		}
	}
	@Override public final void writeLong(final long value) throws IOException
	{
		ensureAvailable(Long.SIZE / Byte.SIZE);

		buffer.asLongBuffer().put(value);
		((Buffer)buffer).position(buffer.position() + (Long.SIZE / Byte.SIZE));
	}
	@Override public final void writeLongs(final long[] values,int offset,int length) throws IOException
	{
		while(length>0)
		{
			ensureAvailable(Long.SIZE / Byte.SIZE);

			final LongBuffer lb = buffer.asLongBuffer();
			final int count = MathFunc.min(length,lb.remaining());
			lb.put(values,offset,count);
			offset += count;
			length -= count;
			((Buffer)buffer).position(buffer.position() + (count << 3));
		}
	}
	@Override public final void writeShort(final short value) throws IOException
	{
		ensureAvailable(Short.SIZE / Byte.SIZE);

		buffer.asShortBuffer().put(value);
		((Buffer)buffer).position(buffer.position() + (Short.SIZE / Byte.SIZE));
	}
	@Override public final void writeShorts(final short[] values,int offset,int length) throws IOException
	{
		while(length>0)
		{
			ensureAvailable(Short.SIZE / Byte.SIZE);

			final ShortBuffer sb = buffer.asShortBuffer();
			final int count = MathFunc.min(length,sb.remaining());
			sb.put(values,offset,count);
			offset += count;
			length -= count;
			((Buffer)buffer).position(buffer.position() + (count << 1));
		}
	}
}
