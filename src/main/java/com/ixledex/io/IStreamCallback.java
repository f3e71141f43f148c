/*
 * Hooks called around the opening and closing of a Stream. The two enums name the step being
 * reported. The value returned by open lets a callback send the read to another stream, which only
 * the Opening and NotFound steps allow.
 */
package com.ixledex.io;

/**
 * Takes part in opening and closing {@link Stream}s: it is told each step and may hand over
 * another stream to read instead.
 */
public interface IStreamCallback {
	/**
	 * The steps of opening a stream.
	 */
	enum StreamOpenState {
		/** Before the stream is opened; a callback may hand over another stream. */
		Opening,
		/** No protocol could open the stream; a callback may hand over another stream. */
		NotFound,
		/** The stream is open. */
		Opened,
		/** The stream could not be opened. */
		OpenFailed
	}
	
	/**
	 * The outcomes of closing a stream.
	 */
	enum StreamCloseState {
		Closed,
		CloseFailed
	}
	
	
	/**
	 * Called at each step of opening a stream.
	 * 
	 * @return the stream itself, or in the Opening and NotFound steps another stream to read
	 * 		instead; never {@code null}
	 */
	Stream open(StreamOpenState state, Stream stream);
	
	/**
	 * Called after a stream was closed.
	 */
	void close(StreamCloseState state, Stream stream);
}
