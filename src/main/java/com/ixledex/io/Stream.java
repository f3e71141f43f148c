package com.ixledex.io;

import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import collada.CountingInputStream;

/**
 * Describes a generic stream.
 */
public final class Stream
{

	/**
	 * System independent line separator.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Global settings read when a Stream is built or opened; they are not synchronized.
	 */
	private static IStreamCallback cacheCallback = null;
	private static boolean trackStreamPosition   = false;

	private final Array<IStreamCallback> callbacks;
	private Stream                       realStream;
	private InputStream                  inputStream;
	private String                       inputStreamName;
	private long                         inputStreamSize;
	/**
	 * Volatile because CountingInputStream updates it through setPositionOf, possibly while
	 * another thread reads it.
	 */
	private volatile long                inputStreamPosition;
	private long                         inputStreamTimeStamp;
	private final String                 path;


	/**
	 * Creates a new instance with an open input stream.
	 *
	 * @param stream         The {@code InputStream} to define this stream.
	 * @param nameOrLocation The name or the location of the stream.
	 */
	public Stream(InputStream stream, String nameOrLocation)
	{
		inputStream = stream;
		// -1 marks size, position and time stamp as unknown until open() fills them.
		inputStreamSize = -1;
		inputStreamPosition = -1;
		inputStreamTimeStamp = -1;
		inputStreamName = null;
		path = nameOrLocation;
		callbacks = new Array<IStreamCallback>();
		// Only streams created after setCacheStreamCallback get the cache callback; existing
		// instances keep their list.
		if ( cacheCallback != null )
		{
			addStreamCallback(cacheCallback);
		}
	}


	/**
	 * Creates a new instance, without an actual {@code InputStream} available.
	 *
	 * @param path The name or the location of the stream.
	 */
	public Stream(String path)
	{
		this((InputStream)null, path);
	}


	/**
	 * Creates a new instance by gluing two paths together. Slashes are added or
	 * removed if necessary.
	 *
	 * @param directory Directory.
	 * @param name      Name of the stream.
	 */
	public Stream(String directory, String name)
	{
		// Exactly one separator joins the parts, for example "dir" and "/a.txt" become "dir/a.txt"
		// when "dir" has no backslash.
		this(appendsSeparator(directory) +
			 removeFirstSeparator(name));
	}


	/**
	 * Returns the tracked position of the input stream.
	 *
	 * @param stream The source stream.
	 * @return position of the input stream (-1 means unknown).
	 */
	public static long getPositionOf(Stream stream)
	{
		return stream.inputStreamPosition;
	}


	/**
	 * Sets the tracked position of an input stream.
	 *
	 * @param stream   Source stream.
	 * @param position the position of the input stream.
	 * @return new input stream position.
	 */
	public static long setPositionOf(Stream stream, long position)
	{
		stream.inputStreamPosition = position;
		return position;
	}


	/**
	 * Add a slash (or backslash if the slash character already exists) at the
	 * end of a path.
	 *
	 * @param path Path.
	 * @return Modified path with a slash at the end (unless there is a slash
	 * already).
	 */
	public static String appendsSeparator(final String path)
	{
		String result = path;
		// An empty path stays empty, so a relative name is not turned into a root path.
		if ( result.length() > 0 )
		{
			if ( !result.endsWith("/") && !result.endsWith("\\"))
			{
				// Reuses the separator style already in the path and falls back to the platform
				// separator only when it has none.
				if ( result.indexOf("/") >= 0 )
				{
					result = result + "/";
				}
				else if ( result.indexOf("\\") >= 0 )
				{
					result = result + "\\";
				}
				else
				{
					result = result + File.separator;
				}
			}
		}

		return result;
	}


	/**
	 * Copies one file.
	 *
	 * @param source      Source file.
	 * @param destination Destination file.
	 * @throws IOException Something went wrong during the copy process...
	 */
	public static void copy(final File source, File destination) throws IOException
	{
		File destinationFile = destination;
		if ( destinationFile.isDirectory() )
		{
			// A directory destination receives a file with the source's name.
			destinationFile = new File(destinationFile, source.getName());
		}
		Files.copy(source.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

		// Keeps the source's modification time on the copy.
		destinationFile.setLastModified(source.lastModified());
	}


	/**
	 * Copies the content of one stream to another.
	 *
	 * @param source      Source stream.
	 * @param destination Destination stream.
	 * @throws IOException if the copy operation fails.
	 */
	public static void copy(final InputStream source, final OutputStream destination)
		throws IOException
	{
		final byte[] buffer = new byte[1024 * 1024];
		int length;
		while ( (length = source.read(buffer)) != -1 )
		{
			// A zero-length read is skipped and the loop continues until -1.
			if ( length > 0 )
			{
				destination.write(buffer, 0, length);
			}
		}
	}


	/**
	 * Returns {@code true} if and only if the stream is set to track all stream
	 * positions.
	 *
	 * @return {@code true} if and only if the stream is set to track all stream
	 * positions.
	 */
	public static final boolean isTrackStreamPosition()
	{
		return trackStreamPosition;
	}


	/**
	 * Reads all bytes from a file.
	 *
	 * @param file File to be read.
	 * @return Array of bytes fully read from the file.
	 * @throws IOException In case of an I/O error.
	 */
	public static byte[] readBytes(File file) throws IOException
	{
		try ( FileInputStream is = new FileInputStream(file) )
		{
			return Stream.readFully(is);
		}
	}


	/**
	 * Reads all bytes from an input stream until its end. The
	 * input stream is not closed.
	 *
	 * @param input        {@code InputStream} to be fully read.
	 * @return Array of bytes fully read from the input stream.
	 * @throws IOException If the input stream cannot be read.
	 */
	public static final byte[] readFully(InputStream input) throws IOException
	{
		// Reads until the end of the input; the caller keeps ownership of the input and must close
		// it.
		ByteArray result = new ByteArray(input);
		result.fetchFully();
		return result.toArray();
	}


	/**
	 * Removes repeated slashes at the beginning of a path.
	 *
	 * @param path Path.
	 * @return Modified path with no any starting slash.
	 */
	public static String removeFirstSeparator(final String path)
	{
		String result = path;
		// Strips every leading slash or backslash, for example "//\\a" becomes "a".
		while ( result.startsWith("/") || result.startsWith("\\") )
		{
			result = result.substring(1);
		}
		return result;
	}


	/**
	 * Remove repeated slashes at the end of a path.
	 *
	 * @param path Path.
	 * @return Modified path with no any slash at the end.
	 */
	public static String removeLastSeparator(final String path)
	{
		String result = path;
		while ( result.endsWith("/") || result.endsWith("\\") )
		{
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}


	/**
	 * Sets the stream caching callback.
	 *
	 * @param callback The stream caching callback. When this field is not
	 *                 {@code null}, it will be installed as the
	 *                 callback of every new instance of {@code Stream}.
	 */
	public static final void setCacheStreamCallback(IStreamCallback callback)
	{
		cacheCallback = callback;
	}


	/**
	 * Sets whether the stream should track all stream positions.
	 *
	 * @param value {@code true} if and only if the stream should track all
	 *              stream positions.
	 */
	public static final void setTrackStreamPosition(boolean value)
	{
		trackStreamPosition = value;
	}


	/**
	 * Converts a stream into a string.
	 *
	 * @param stream Stream instance.
	 * @return String instance.
	 * @throws IOException In case of an I/O error.
	 */
	public static final String streamToString(Stream stream) throws IOException
	{
		stream.open();
		try
		{
			// Decodes with the platform default charset.
			return new String(stream.readFully());
		}
		finally
		{
			stream.close();
		}
	}


	/**
	 * Adds an IStreamCallback to this stream.
	 *
	 * @param callback The IStreamCallback to be added.
	 */
	public final void addStreamCallback(IStreamCallback callback)
	{
		callbacks.add(callback);
	}


	/**
	 * Build a URL instance if possible.
	 *
	 * @return Resource URL.
	 * @throws IOException If no URL can be defined for this stream path.
	 */
	public final URL buildURL() throws IOException
	{
		// After open() substitutes another stream, the URL is built from that stream's path.
		String streamPath = realStream != null
			? realStream.getPath()
			: getPath();

		Array<Protocols.Protocol> protocols = Protocols.get().protocols;
		for ( int i = 0; i < protocols.size(); ++i )
		{
			Protocols.Protocol protocol = protocols.get(i);
			if ( protocol.isCompatible(streamPath) )
			{
				try
				{
					// The first compatible protocol that opens a URL wins; failures move on to the
					// next protocol.
					return protocol.openURL(streamPath, false);
				}
				catch ( IOException ex )
				{
				}
			}
		}

		throw new IOException("Invalid protocol for URL");
	}


	@Override
	public final Stream clone()
	{
		final Stream result = new Stream(path);
		// The clone shares the callbacks but not the open input stream or the tracked state.
		result.callbacks.set(callbacks);
		return result;
	}


	/**
	 * Ends using the resources of a stream.
	 */
	public final void close()
	{
		boolean success = true;
		// A substituted real stream is closed first; its close failure is ignored and callbacks
		// are not told.
		if ( realStream != null && realStream.inputStream != null )
		{
			try
			{
				realStream.inputStream.close();
			}
			catch ( IOException ex )
			{
			}
			realStream.inputStream = null;
		}
		if ( inputStream != null )
		{
			try
			{
				inputStream.close();
			}
			catch ( IOException ex )
			{
				success = false;
			}
			// Callbacks are told only when this stream had an open input stream.
			for ( IStreamCallback callback : callbacks )
			{
				callback.close(
					success
						? IStreamCallback.StreamCloseState.Closed
						: IStreamCallback.StreamCloseState.CloseFailed,
					this);
			}
			inputStream = null;
		}
		// Resets the tracked state even when nothing was open, so getters report unknown values
		// again.
		inputStreamSize = -1;
		inputStreamPosition = -1;
		inputStreamTimeStamp = -1;
		inputStreamName = null;
	}


	/**
	 * Makes a physical copy of this stream on the file system, based on the
	 * current file hierarchy and directory.
	 *
	 * @param destination  Destination file.
	 * @param matchingName A value indicating whether the name must be changed if
	 *                     and only if {@code destination} is directory.
	 * @return File instance of the new stream on the file system.
	 * @throws FileNotFoundException When the current file does not exist.
	 * @throws IOException           In case of an I/O error.
	 */
	public final File copyTo(File destination, boolean matchingName) throws FileNotFoundException, IOException
	{
		// If the destination is not a directory, its parent is used and its name may become the
		// file name.
		final boolean isDestination = destination.isDirectory();
		File _destination = destination;
		if ( !isDestination )
		{
			_destination = _destination.getParentFile();
		}
		// A stream opened here is closed again in finally; a stream that was already open is left
		// open.
		boolean wasOpen = inputStream != null;
		if ( !wasOpen )
		{
			open();
		}

		String name;
		if ( !matchingName || isDestination )
		{
			name = realStream != null && realStream.path != null
				? realStream.getName()
				: getName();
		}
		else
		{
			name = destination.getName();
		}

		File result = new File(_destination, name);
		// Read before close() in finally, which resets the time stamp to -1.
		long time = inputStreamTimeStamp;
		try ( OutputStream os = new FileOutputStream(result) )
		{
			copy(inputStream, os);
		}
		finally
		{
			if ( !wasOpen )
			{
				close();
			}
		}

		// Unknown (-1) or zero time stamps keep the time set by the file system.
		if ( time > 0 )
		{
			result.setLastModified(time);
		}

		return result;
	}


	/**
	 * Makes a physical copy of this stream in another stream.
	 *
	 * @param destination Destination stream.
	 * @throws IOException In case of an I/O error.
	 */
	public final void copyTo(Stream destination) throws IOException
	{
		boolean wasOpen = inputStream != null;
		if ( !wasOpen )
		{
			open();
		}

		try
		{
			// The output is always closed, while this stream is closed only if this call opened
			// it.
			try ( OutputStream os = destination.openOut() )
			{
				copy(inputStream, os);
			}
		}
		finally
		{
			if ( !wasOpen )
			{
				close();
			}
		}
	}


	/**
	 * Makes a physical copy of this stream in an {@code OutputStream}. The
	 * {@code OutputStream} is not closed.
	 *
	 * @param destination Destination {@code OutputStream}.
	 * @throws IOException In case of an I/O error.
	 */
	public final void copyTo(OutputStream destination) throws IOException
	{
		boolean wasOpen = inputStream != null;
		if ( !wasOpen )
		{
			open();
		}

		// The error is held so that a stream opened here is closed before the IOException is
		// thrown; only the message is kept.
		Exception error = null;

		try
		{
			copy(inputStream, destination);
		}
		catch ( Exception ex )
		{
			error = ex;
		}

		if ( !wasOpen )
		{
			close();
		}

		if ( error != null )
		{
			throw new IOException(error.getMessage());
		}
	}


	/**
	 * Indicates whether some other object is "equal to" this stream.
	 *
	 * @param obj the reference object with which to compare.
	 * @return true if this object is the same as the obj argument; false
	 * otherwise.
	 */
	@Override
	public final boolean equals(final Object obj)
	{
		if ( this == obj )
		{
			return true;
		}
		if ( obj == null || getClass() != obj.getClass() )
		{
			return false;
		}

		final Stream stream = (Stream)obj;
		// Equality and hashCode depend only on the path, not on the open state or the callbacks.
		return path.equals(stream.path);
	}


	/**
	 * Returns {@code true} if this stream exists.
	 *
	 * @return true if this stream exists.
	 */
	public final boolean exists()
	{
		boolean result = false;

		try
		{
			// Opens in test mode; a stream that did not open has nothing to close.
			if ( open(true) != null )
			{
				result = true;
			}
		}
		catch ( IOException ex )
		{
		}

		if ( result )
		{
			close();
		}

		return result;
	}


	/**
	 * Reduces repeated relative valid paths to minimal.
	 *
	 * @param separatorChar Char used as path separator.
	 * @return New stream with reduced path.
	 */
	public final Stream flattenRelativePath(final char separatorChar)
	{
		String path = this.path;
		// With '/' the pattern is "/../", four characters long, which is why index + 4 skips it.
		String find = separatorChar + ".." + separatorChar;
		boolean hasRemapped = false;
		int from = 0;

		while ( true )
		{
			int index = path.indexOf(find, from);

			if ( index < 0 )
			{
				break;
			}
			else
			{
				int start = -1;
				// Finds the separator before the parent segment; for "a/b/../c" the "/../" is at
				// 3, start is 1, and the result is "a/c".
				for ( int i = index - 1; i >= 0; i-- )
				{
					if ( path.charAt(i) == separatorChar )
					{
						start = i;
						break;
					}
				}
				if ( path.substring(start + 1, index).equals("..") )
				{
					// A parent segment cannot be reduced, so the search goes on after it.
					from = index + 1;
					continue;
				}
				if ( start >= 0 )
				{
					path = path.substring(0, start + 1) +
						   path.substring(index + 4);
				}
				else
				{
					// No earlier separator, so the leading segment and the "/../" are both
					// dropped, for example "b/../c" becomes "c".
					path = path.substring(index + 4);
				}
				hasRemapped = true;
			}
		}

		// Returns this instance when nothing changed; otherwise the new Stream has the cache
		// callback only.
		return hasRemapped
			? new Stream(path)
			: this;
	}


	/**
	 * Gets the preference name for this stream, without the use of I/O
	 * operations.
	 *
	 * @return Preference name expected for this stream.
	 */
	public final String getExpectedName()
	{
		Array<Protocols.Protocol> protocols = Protocols.get().protocols;
		for ( int i = 0; i < protocols.size(); ++i )
		{
			Protocols.Protocol protocol = protocols.get(i);
			if ( protocol.isCompatible(path) )
			{
				return protocol.getExpectedName(path);
			}
		}

		return getName();
	}


	/**
	 * Returns the file extension or an empty string, if the path has no
	 * extension.
	 *
	 * @return The file extension, without the dot, or {@code ""}.
	 */
	public final String getExtension()
	{
		String result = "";
		// Looks for the last dot of the name; a dot in a directory name starts no extension.
		final int index = path.lastIndexOf(".");
		if ( index != -1 && index > MathFunc.max(path.lastIndexOf("/"), path.lastIndexOf("\\")) )
		{
			result = path.substring(index + 1);
		}
		return result;
	}


	/**
	 * Returns the name of the stream.
	 *
	 * @return name of the stream.
	 * @throws IllegalStateException no stream has been opened.
	 */
	public final String getInputStreamName()
	{
		if ( inputStream == null )
		{
			throw new IllegalStateException();
		}
		return inputStreamName;
	}


	/**
	 * Gets the position of the stream.
	 *
	 * @return position of the stream (-1 means unknown).
	 * @throws IllegalStateException no stream has been opened.
	 */
	public final long getInputStreamPosition()
	{
		if ( inputStream == null )
		{
			throw new IllegalStateException();
		}
		return inputStreamPosition;
	}


	/**
	 * Gets the size of the stream.
	 *
	 * @return size of the stream (-1 means unknown size).
	 * @throws IllegalStateException no stream has been opened.
	 */
	public final long getInputStreamSize()
	{
		if ( inputStream == null )
		{
			throw new IllegalStateException();
		}
		return inputStreamSize;
	}


	/**
	 * Returns the time stamp of this stream.
	 *
	 * @return time stamp of this stream, in milliseconds since January 1, 1970
	 * UTC.
	 * @throws IllegalStateException no stream has been opened.
	 */
	public final long getInputStreamTimeStamp()
	{
		if ( inputStream == null )
		{
			throw new IllegalStateException();
		}
		return inputStreamTimeStamp;
	}


	/**
	 * Gets the directory of the stream.
	 *
	 * @return Directory, or {@code ""}.
	 */
	public final String getLocation()
	{
		String result = "";
		// Either separator ends the directory, whichever comes last.
		final int index = MathFunc.max(
			path.lastIndexOf("/"),
			path.lastIndexOf("\\"));
		if ( index != -1 )
		{
			result = path.substring(0, index);
		}
		return result;
	}


	/**
	 * Gets the name of the stream.
	 *
	 * @return Name of the stream. This value should not be {@code null}.
	 */
	public final String getName()
	{
		String result = null;
		final int index = MathFunc.max(
			path.lastIndexOf("/"),
			path.lastIndexOf("\\"));

		if ( index != -1 )
		{
			result = path.substring(index + 1);
		}
		else
		{
			result = path;
		}
		return result;
	}


	/**
	 * Get the name of the stream, without the extension.
	 *
	 * @return the name of the stream without the extension.
	 */
	public final String getNameWithoutExtension()
	{
		String result = getName();
		int extensionLen = getExtension().length();
		if ( extensionLen > 0 )
		{
			// Removes the extension and its dot, for example "a.png" with extension "png" becomes
			// "a".
			result = result.substring(0, result.length() - extensionLen - 1);
		}
		return result;
	}


	/**
	 * Gets the path related to this stream.
	 *
	 * @return Path related to this stream.
	 */
	public final String getPath()
	{
		return path;
	}


	/**
	 * Returns the real stream behind this stream.
	 *
	 * @return The real stream behind this stream, for example a buffer file
	 * stream. it may return {@code null} if no real stream has been
	 * defined, so the implementation behind this instance.
	 */
	public final Stream getRealStream()
	{
		return realStream;
	}


	/**
	 * Returns the inner stream of this stream.
	 *
	 * @return The inner stream of this stream.
	 */
	public final InputStream getStream()
	{
		return inputStream;
	}


	/**
	 * Returns a hash code value for the current {@code Object}.
	 *
	 * @return a hash code value for this object.
	 */
	@Override
	public final int hashCode()
	{
		return path.hashCode();
	}


	/**
	 * Begins using the resources of the stream.
	 *
	 * @return The inner stream of this stream.
	 * @throws FileNotFoundException If the stream cannot be found.
	 * @throws IOException           In case of an I/O error.
	 */
	public final InputStream open() throws IOException
	{
		return open(false);
	}


	/**
	 * Begins using the resources of the stream.
	 *
	 * @param forTest If {@code true}, the stream is only opened to check for
	 *                its existence.
	 * @return The inner stream of this stream.
	 * @throws FileNotFoundException If the stream cannot be found.
	 * @throws IOException           In case of an I/O error.
	 */
	public final InputStream open(boolean forTest) throws IOException
	{
		return open(forTest, trackStreamPosition);
	}


	/**
	 * Begins using the resources of the stream.
	 *
	 * @param forTest                     If {@code true}, the stream is only opened to check for
	 *                                    its existence.
	 * @param trackInputStreamPosition    If {@code true}, the returned stream tracks
	 *                                    the read position of this stream.
	 * @return The inner stream of this stream.
	 * @throws FileNotFoundException If the stream cannot be found.
	 * @throws IOException           In case of an I/O error.
	 */
	public final InputStream open(boolean forTest, boolean trackInputStreamPosition) throws IOException
	{
		// Opening twice returns the same input stream without calling callbacks again.
		if ( inputStream != null )
		{
			return inputStream;
		}

		// 1st step: reset the stream state
		InputStream _inputStream = null;
		long _inputStreamSize = -1;
		long _inputStreamTimeStamp = -1;
		long _inputStreamPosition = -1;
		String _inputStreamName = null;
		// realStream starts as this; a callback may replace it with a substitute whose path is
		// opened instead.
		realStream = this;

		// 2nd step: open with callbacks
		for ( IStreamCallback callback : callbacks )
		{
			realStream = callback.open(IStreamCallback.StreamOpenState.Opening, this);
			if ( realStream == null )
			{
				// Callbacks must return this or a substitute, never null.
				throw new RuntimeException("A non null value is expected by IStreamCallback.open");
			}
			if ( realStream.inputStream != null )
			{
				_inputStreamSize = realStream.inputStreamSize;
				_inputStreamTimeStamp = realStream.inputStreamTimeStamp;
				_inputStreamPosition = realStream.inputStreamPosition;
				_inputStreamName = realStream.inputStreamName;
				_inputStream = realStream.inputStream;
			}
			// Stops at the first callback that supplies data or a substitute, so later callbacks
			// are not asked.
			if ( _inputStream != null || realStream != this )
			{
				break;
			}
		}

		// 3rd step: open with protocols
		final String streamPath = realStream.getPath();
		IOException error = null;
		if ( _inputStream == null && streamPath != null )
		{
			Array<Protocols.Protocol> protocols = Protocols.get().protocols;
			for ( int i = 0; i < protocols.size(); ++i )
			{
				Protocols.Protocol protocol = protocols.get(i);
				if ( protocol.isCompatible(streamPath) )
				{
					try
					{
						Protocols.ProtocolStream ps = protocol.openStream(streamPath, forTest);
						_inputStream = ps.is;
						_inputStreamSize = ps.size;
						_inputStreamName = ps.name;
						_inputStreamTimeStamp = ps.timeStamp;
						// A protocol that returns a null stream lets the next compatible protocol
						// try.
						if ( _inputStream != null )
						{
							break;
						}
					}
					catch ( final IOException ex )
					{
						// Keeps the first protocol error, which is thrown if nothing else opens.
						if ( error == null )
						{
							error = ex;
						}
					}
				}
			}
		}

		// 4th step: fail with callbacks
		if ( _inputStream == null )
		{
			for ( final IStreamCallback callback : callbacks )
			{
				Stream substitution = callback.open(IStreamCallback.StreamOpenState.NotFound, this);
				if ( substitution == null )
				{
					throw new RuntimeException("A non null value is expected by IStreamCallback.open");
				}
				else if ( substitution == realStream || substitution == this )
				{
					// A callback returning this or the current real stream offers no alternative.
					continue;
				}
				realStream = substitution;
				try
				{
					_inputStream = realStream.open(forTest);
					_inputStreamSize = realStream.getInputStreamSize();
					_inputStreamPosition = realStream.getInputStreamPosition();
					_inputStreamName = realStream.getInputStreamName();
					_inputStreamTimeStamp = realStream.getInputStreamTimeStamp();
					// A substitute that opened clears any earlier error.
					error = null;
				}
				catch ( IOException ex )
				{
					if ( error == null )
					{
						error = ex;
					}
				}
				if ( _inputStream != null )
				{
					break;
				}
			}
		}

		// finishing
		inputStream = _inputStream;
		inputStreamSize = _inputStreamSize;
		inputStreamPosition = _inputStreamPosition;
		inputStreamTimeStamp = _inputStreamTimeStamp;
		inputStreamName = _inputStreamName;

		if ( inputStream != null )
		{
			if ( _inputStreamName == null )
			{
				// Falls back to the name taken from the path when no source gave one.
				inputStreamName = getName();
			}

			if ( trackInputStreamPosition )
			{
				// Counting starts at 0 when the source gave no position.
				if ( inputStreamPosition < 0 )
				{
					inputStreamPosition = 0;
				}
				inputStream = new CountingInputStream(this, _inputStream);
			}
		}
		else
		{
			inputStreamSize = -1;
			inputStreamPosition = -1;
			inputStreamTimeStamp = -1;
			inputStreamName = null;
			realStream = null;
		}

		// realStream stays set only when it is a different stream from this one.
		if ( realStream == this )
		{
			realStream = null;
		}

		IStreamCallback.StreamOpenState state = inputStream != null
			? IStreamCallback.StreamOpenState.Opened
			: IStreamCallback.StreamOpenState.OpenFailed;
		// Callbacks are told the result even when open is about to throw.
		for ( final IStreamCallback callback : callbacks )
		{
			callback.open(state, this);
		}

		if ( inputStream == null )
		{
			// The first recorded I/O error is preferred over a generic FileNotFoundException.
			if ( error != null )
			{
				throw error;
			}
			throw new FileNotFoundException(path);
		}

		return inputStream;
	}


	/**
	 * Gets an {@code OutputStream} attached to the resource.
	 *
	 * @return The {@code OutputStream} attached to the resource.
	 * @throws IOException In case of an I/O error.
	 */
	public final OutputStream openOut() throws IOException
	{
		final String streamPath = getPath();

		IOException error = null;
		Array<Protocols.Protocol> protocols = Protocols.get().protocols;
		for ( int i = 0; i < protocols.size(); ++i )
		{
			final Protocols.Protocol protocol = protocols.get(i);
			if ( protocol.isCompatible(streamPath) )
			{
				try
				{
					// The first compatible protocol that returns a non-null stream wins; the last
					// error is reported if none does.
					final OutputStream result = protocol.openOut(streamPath);
					if ( result != null )
					{
						return result;
					}
				}
				catch ( final IOException ex )
				{
					error = ex;
				}
			}
		}
		if ( error != null )
		{
			throw error;
		}
		else
		{
			throw new IOException("Not supported: " + streamPath);
		}
	}


	/**
	 * Completely reads an {@code InputStream} as an array of bytes.
	 *
	 * @return The array of bytes containing the data of this stream.
	 * @throws IOException Reading error.
	 */
	public final byte[] readFully() throws IOException
	{
		// Reads from the current input stream, so open() must have been called first.
		return readFully(inputStream);
	}


	/**
	 * Finds a {@code Stream} which is relative to a base {@code Stream}.
	 * This method assumes that both stream has the same root.
	 *
	 * @param base {@code Stream} of reference, must be a directory.
	 * @return Relative path, or this instance if no relative path can be
	 * defined.
	 */
	public final Stream relativize(Stream base)
	{
		String target = getName();
		String thisLocation = getLocation();

		// A stream directly under the root uses the root separator as location
		if ( path.length() == target.length() + 1 &&
			 thisLocation.length() == 0 )
		{
			thisLocation = path.substring(0, 1);
		}

		String locationPath, basePath;
		try
		{
			// Both paths are made canonical so the common prefix uses the platform separator.
			locationPath = new File(thisLocation).getCanonicalPath();
			basePath = new File(base.path).getCanonicalPath();
		}
		catch ( IOException ex )
		{
			Log.printStack(ex);
			return this;
		}
		locationPath = appendsSeparator(locationPath);
		basePath = appendsSeparator(basePath);

		// Search the common prefix of both paths
		int min = MathFunc.min(locationPath.length(), basePath.length());
		int last = -1;
		for ( int i = 0; i < min; ++i )
		{
			if ( locationPath.charAt(i) == basePath.charAt(i) )
			{
				last = i;
			}
			else
			{
				break;
			}
		}

		if ( last < 0 )
		{
			return this;
		}

		// Looking for the last path separator in the common prefix
		int startIndex = basePath.substring(0, last + 1).lastIndexOf(File.separatorChar) + 1;
		String remainder = basePath.substring(startIndex);
		String relative = "";
		// Each remaining directory of the base adds one "..", for example a remainder of "x/y/"
		// gives "../../".
		while ( remainder.length() > 0 )
		{
			int index = remainder.indexOf(File.separatorChar);
			if ( index < 0 )
			{
				return this;
			}
			else
			{
				remainder = remainder.substring(index + 1);
				relative = relative + ".." + File.separatorChar;
			}
		}

		// Creates the relative path
		if ( locationPath.length() > startIndex )
		{
			relative = relative + locationPath.substring(startIndex);
		}

		String result = relative;
		// Paths written with '/' keep that style in the result.
		if ( path.contains("/") )
		{
			result = result.replace("\\", "/");
		}

		return new Stream(result + target);
	}


	/**
	 * Removes the stream caching callback.
	 */
	public final void removeCacheStreamCallback()
	{
		if ( cacheCallback != null )
		{
			callbacks.remove(cacheCallback);
		}
	}


	/**
	 * Removes an IStreamCallback from this stream.
	 *
	 * @param callback Callback to be removed.
	 */
	public final void removeStreamCallback(IStreamCallback callback)
	{
		callbacks.remove(callback);
	}


	/**
	 * Returns a string representation of the stream.
	 *
	 * @return a string representation of the stream.
	 */
	@Override
	public final String toString()
	{
		return "stream:" + path;
	}


	/**
	 * Removes the extension, but keeps the rest of the path.
	 *
	 * @return New stream without the extension.
	 */
	public final Stream trimExtension()
	{
		Stream result = this;

		final int index = path.lastIndexOf(".");
		// A dot at index 0 or inside a directory name is not treated as an extension.
		if ( index > 0 && index > MathFunc.max(path.lastIndexOf("/"), path.lastIndexOf("\\")) )
		{
			result = new Stream(path.substring(0, index));
		}

		return result;
	}


	/**
	 * Uses a new file extension, provided by e.g. JPG or JPEG or PNG etc.
	 *
	 * @param extension New file extension to be used.
	 * @return New instance with the file extension.
	 */
	public final Stream withExtension(String extension)
	{
		String result;
		String oldExtension = getExtension();
		// Keeps the old dot, so "a.png" with "jpg" becomes "a.jpg"; without an extension the new
		// text is added with no dot.
		result = path.substring(0, path.length() - oldExtension.length());
		result += extension;
		return new Stream(result);
	}

}
