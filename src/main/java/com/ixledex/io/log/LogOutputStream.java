/*
 * Collects log bytes in memory and turns each flush that follows new bytes into an onLog callback;
 * the subclass then drains the text with getAndClearLog. Every buffer access locks on the buffer
 * itself, so writers and the draining thread can run concurrently.
 */
package com.ixledex.io.log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An output for {@link Log} that collects the text written to it and calls {@link #onLog()} each
 * time the log flushes, that is after each message.
 */
public abstract class LogOutputStream extends OutputStream {
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	
	/**
	 * Called when new text is available; {@link #getAndClearLog()} takes it.
	 */
	public abstract void onLog();
	
	
	@Override
	public final void flush() {
		boolean pending;
		synchronized (buffer) {
			// The size is checked under the lock but onLog runs outside it, so a slow callback
			// does not block writers. A flush with nothing buffered is ignored.
			pending = buffer.size() > 0;
		}
		if (pending) {
			onLog();
		}
	}
	
	/**
	 * Returns the text collected since the previous call and empties the buffer.
	 */
	public final String getAndClearLog() {
		synchronized (buffer) {
			// Decoded as UTF-8, the encoding Log uses when it wraps a stream.
			String text = buffer.toString(StandardCharsets.UTF_8);
			buffer.reset();
			return text;
		}
	}
	
	@Override
	public final void write(byte[] b, int off, int len) {
		synchronized (buffer) {
			buffer.write(b, off, len);
		}
	}
	
	@Override
	public final void write(int b) {
		synchronized (buffer) {
			buffer.write(b);
		}
	}
}
