/*
 * Reads UTF-8 text with one character of lookahead held in a single slot, so every method can look
 * at the next character before it decides to consume it. Tokens are runs of non-white-space, and a
 * token that fails to parse as a number becomes an IOException. open() must run before any read.
 * After close() every read throws until open() runs again, and open() opens the stream anew and
 * clears the lookahead.
 */
package com.ixledex.model.reader;

import com.ixledex.io.Stream;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Splits a text file into tokens separated by white space, for the text model formats.
 * {@link #open()} opens the stream, {@link #close()} closes it.
 */
public final class FileTokenizer implements Closeable {
	private final Stream stream;
	private Reader reader;
	/** The next character, -1 at the end, or NONE if not read yet. */
	private int next = NONE;

	/**
	 * -2 lies outside every char value and the reader's end mark -1, so it cannot be taken for
	 * either.
	 */
	private static final int NONE = -2;

	public FileTokenizer(Stream stream) {
		this.stream = stream;
	}

	/**
	 * Opens the stream for reading.
	 */
	public final void open() throws IOException {
		reader = new BufferedReader(new InputStreamReader(stream.open(), StandardCharsets.UTF_8));
		next = NONE;
	}

	/**
	 * Returns true if another token follows.
	 */
	public final boolean hasMoreTokens() throws IOException {
		skipWhiteSpace();
		return peek() >= 0;
	}

	/**
	 * Skips the rest of the current line.
	 */
	public final void ignoreLine() throws IOException {
		int c;
		do {
			// Stops after consuming the newline, or at the end of input, so the next read starts
			// on the following line.
			c = read();
		} while (c >= 0 && c != '\n');
	}

	/**
	 * Skips the next token.
	 */
	public final void ignoreToken() throws IOException {
		nextString();
	}

	public final float nextFloat() throws IOException {
		final String token = nextString();
		try {
			return Float.parseFloat(token);
		} catch (NumberFormatException e) {
			throw new IOException("Not a number: " + token, e);
		}
	}

	public final int nextInt() throws IOException {
		final String token = nextString();
		try {
			return Integer.parseInt(token);
		} catch (NumberFormatException e) {
			throw new IOException("Not an integer: " + token, e);
		}
	}

	/**
	 * Returns the next token.
	 *
	 * @throws EOFException if there is none.
	 */
	public final String nextString() throws IOException {
		skipWhiteSpace();
		if (peek() < 0) {
			throw new EOFException("No more tokens");
		}
		final StringBuilder sb = new StringBuilder();
		int c;
		// Each character is peeked before it is consumed, so the white space that ends the token
		// stays unread.
		while ((c = peek()) >= 0 && !Character.isWhitespace(c)) {
			sb.append((char) read());
		}
		return sb.toString();
	}

	/**
	 * Returns a token that may be a quoted string holding white space: if the token starts with a
	 * double quote that it does not close, the text up to the closing quote is added as it is. The
	 * quotes are kept.
	 *
	 * @param start The token already read that the string starts with, or null to read it.
	 */
	public final String nextStringWithSpace(String start) throws IOException {
		if (start == null) {
			start = nextString();
		}
		// A token that is only a double quote counts as open, while a token with quotes at both
		// ends is returned unchanged. Example: the token "my followed by the text " file" gives
		// "my file" with both quotes kept.
		if (!start.startsWith("\"") || (start.length() > 1 && start.endsWith("\""))) {
			return start;
		}
		final StringBuilder sb = new StringBuilder(start);
		int c;
		// Raw characters are taken here, white space included, up to and including the closing
		// quote; without a closing quote the rest of the input is taken.
		while ((c = read()) >= 0) {
			sb.append((char) c);
			if (c == '"') {
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Closes the stream.
	 */
	@Override
	public final void close() throws IOException {
		// With no reader, later reads fail with "Not open" until open() runs again.
		reader = null;
		next = NONE;
		stream.close();
	}

	private int peek() throws IOException {
		if (next == NONE) {
			if (reader == null) {
				throw new IOException("Not open");
			}
			next = reader.read();
		}
		return next;
	}

	private int read() throws IOException {
		final int c = peek();
		if (c >= 0) {
			// At the end of input the -1 stays in the slot, so later peeks see the end without
			// reading the reader again.
			next = NONE;
		}
		return c;
	}

	private void skipWhiteSpace() throws IOException {
		int c;
		while ((c = peek()) >= 0 && Character.isWhitespace(c)) {
			read();
		}
	}
}
