package com.ixledex.io;

import com.ixledex.io.log.Check;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements random reading on input streams.
 */
public final class RandomAccessInputStream extends InputStream
{

	private final InputStream source;
	private final boolean ownsSource;
	private final ByteArray buffer;
	private int position;


	/**
	 * Creates a new {@code RandomAccessInputStream} based on an {@code InputStream}.
	 *
	 * @param source The original {@code InputStream}.
	 */
	public RandomAccessInputStream(InputStream source)
	{
		// The first stream built on a source owns it, so closing this stream closes the source.
		this(source, true, new ByteArray(source));
	}


	/**
	 * Creates a new {@code RandomAccessInputStream} sharing the buffer of another stream.
	 *
	 * @param source     The original {@code InputStream}.
	 * @param ownsSource Indicates whether the source must be closed when this stream is closed.
	 * @param buffer     The buffer holding the data read from the source.
	 */
	private RandomAccessInputStream(InputStream source, boolean ownsSource, ByteArray buffer)
	{
		// A RandomAccessInputStream must not wrap another one; use view() to share an existing
		// buffer.
		Check.checkArgument(!(source instanceof RandomAccessInputStream));
		this.source = source;
		this.buffer = buffer;
		this.ownsSource = ownsSource;
	}


	@Override
	public final int available() throws IOException
	{
		// Bytes already fetched into the buffer past the current position; negative after
		// setPosition beyond the fetched data.
		final int buffered = buffer.size() - position;
		final int unread = source.available();
		// Negative parts are clamped to zero so that a seek past the buffered data does not lower
		// the count.
		if ( unread > 0 || buffered > 0 )
		{
			return (unread <= 0 ? 0 : unread) + (buffered <= 0 ? 0 : buffered);
		}
		else
		{
			// Neither part is positive, so the source's own answer (zero or less) is passed
			// through unchanged.
			return unread;
		}
	}


	@Override
	public final void close() throws IOException
	{
		// Views share the source with the owning stream and must not close it.
		if ( ownsSource )
		{
			source.close();
		}
	}


	/**
	 * Get the next byte position to be read.
	 *
	 * @return the index of the next byte to be read.
	 */
	public final int getPosition()
	{
		return position;
	}


	@Override
	public final int read() throws IOException
	{
		// The position always advances, even when readAt reports the end, so getPosition can pass
		// the end of the data.
		final int result = buffer.readAt(position);
		++position;
		return result;
	}


	@Override
	public final int read(byte[] target, int offset, int count) throws IOException
	{
		// The position moves by the number of bytes read and stays put at the end of the data.
		int result = buffer.read(target, offset, position, count);
		if ( result > 0 )
		{
			position += result;
		}
		return result;
	}


	/**
	 * Set the next byte position to be read.
	 *
	 * @param value index of the next byte to be read.
	 */
	public final void setPosition(long value)
	{
		// The position is kept as an int, so only values from 0 to Integer.MAX_VALUE are accepted.
		Check.checkArgument(
			value >= 0 && value == (int)value,
			"Wrong position: %s",
			value);
		position = (int)value;
	}


	/**
	 * Get the full size of the stream. Causes the data of the stream to be fetched.
	 *
	 * @return full size of the stream in bytes.
	 * @throws IOException if there is a exception while reading from the stream.
	 */
	public final int size() throws IOException
	{
		// Reads the whole source into the buffer; later reads then come from memory.
		buffer.fetchFully();
		return buffer.size();
	}


	/**
	 * Creates a new {@code RandomAccessInputStream} sharing the source and the
	 * buffer of this stream. Closing the view does not close the source.
	 *
	 * @return view of this stream.
	 */
	public final RandomAccessInputStream view()
	{
		// The view has its own position but shares the buffer, so data fetched through one is
		// visible to the other.
		return new RandomAccessInputStream(source, false, buffer);
	}

}
