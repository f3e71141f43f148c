/*
 * Adds seeking to the buffered reader by reopening its source stream. Forward seeks skip ahead.
 * Backward seeks close, reopen from the start and skip forward to the target.
 */
package collada;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.channels.Channels;

public final class StreamByteInputStream
	extends BufferedByteInputStream implements IByteInputStream.Seekable {

	private final Stream stream;

	public StreamByteInputStream(Stream stream, ByteOrder order) throws IOException {
		// 1 MB read buffer
		super(null, order, 1024 * 1024);
		this.stream = stream;
		reopen();

	}

	private void reopen() throws IOException {
		// close resets the position to 0 and empties the buffer, so reading starts at the
		// beginning of the freshly opened stream.
		close();
		this.channel = Channels.newChannel(stream.open());
	}

	@Override
	public final void close() throws IOException {
		try {
			super.close();
		} finally {
			stream.close();
		}
	}

	@Override
	public final void seek(long offset) throws IOException {
		long skipN = getPosition();
		// For example, a seek to 100 from position 300 reopens the stream, resets the position to
		// 0 and then skips 100 bytes.
		if (offset < skipN) {
			reopen();
			skipN = getPosition();
		}
		skip(offset - skipN);
	}

	@Override
	public final long tell() {
		return getPosition();
	}

}
