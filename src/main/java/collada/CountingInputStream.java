package collada;

import com.ixledex.io.Stream;

import java.io.IOException;
import java.io.InputStream;

/** An input stream that forwards to a source input-stream and advances the
    position of the linked stream by the number of bytes read or skipped.*/
public final class CountingInputStream extends InputStream
{

    //Constructors

	/** Constructor. @param stream represents the stream whose position is
    	tracked and @param source gives the input-stream for the actual data.*/
	public CountingInputStream(final Stream stream,final InputStream source)
	{
    	super();
		this.stream = stream;
		this.source = source;
	}

    //Methods

	@Override public final int available() throws IOException
	{
		return this.source.available();
	}
	@Override public final void close() throws IOException
    {
        // Closing marks the tracked position as -1 before the source is closed.
        Stream.setPositionOf(stream,-1);
        this.source.close();
    }
	@Override public final synchronized void mark(final int readlimit)
	{
		this.source.mark(readlimit);
	}
	@Override public final boolean markSupported()
	{
		return this.source.markSupported();
	}
	@Override public final int read() throws IOException
	{
		final int num = this.source.read();
		//a single byte was read unless the end of the stream was reached
		if(num>=0)
			Stream.setPositionOf(stream,Stream.getPositionOf(stream)+1);
		return num;
	}
	/**
	 * The position only moves when bytes were actually read. A return of -1 at end of stream, or
	 * of 0, leaves it unchanged.
	 */
	@Override public final int read(final byte[] b) throws IOException
	{
		final int num = this.source.read(b);
		if(num>0)
			Stream.setPositionOf(stream,Stream.getPositionOf(stream)+num);
		return num;
	}
	@Override public final int read(final byte[] b,final int offset,final int length) throws IOException
	{
		final int num = this.source.read(b,offset,length);
		if(num>0)
			Stream.setPositionOf(stream,Stream.getPositionOf(stream)+num);
		return num;
	}
	/**
	 * Only the source is reset, so the tracked position is not rewound to the mark and keeps
	 * counting the re-read bytes.
	 */
	@Override public final synchronized void reset() throws IOException
	{
		this.source.reset();
	}
	/**
	 * The position moves by the number of bytes actually skipped, which may be fewer than n.
	 */
	@Override public final long skip(final long n) throws IOException
	{
		final long num = this.source.skip(n);
		if(num>0)
			Stream.setPositionOf(stream,Stream.getPositionOf(stream)+num);
		return num;
	}

    //Members

    private Stream stream;
    private InputStream source;

}
