/*
 * Resolves Stream paths to data through a fixed list of Protocol strategies, held by the singleton
 * that get returns. Each protocol uses hasScheme to decide whether a path is its kind. Paths with
 * a scheme of two or more characters go to UrlProtocol, and every other path fits both
 * FileProtocol and ResourceProtocol. A protocol can name the data, open it for reading as a
 * ProtocolStream with size and time stamp, open it for writing, or build its URL.
 */
package com.ixledex.io;

import com.ixledex.util.Array;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The ways a {@link Stream} path is opened, tried in order: URLs with a scheme ("file:",
 * "jar:", "http:", ...), files, and resources of the class path.
 */
public final class Protocols {
	/**
	 * Opens the paths of one kind.
	 */
	public abstract static class Protocol {
		/**
		 * Tells if this protocol handles a path.
		 */
		public abstract boolean isCompatible(String path);
		
		/**
		 * Returns the name that the data of a path should have, without reading it.
		 */
		public String getExpectedName(String path) {
			String p = Stream.removeLastSeparator(path);
			// Both separators are searched, so "models\ship.dae" and "models/ship.dae" both give
			// "ship.dae"; a path with no separator is its own name.
			int index = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
			return index < 0 ? p : p.substring(index + 1);
		}
		
		/**
		 * Opens a path for writing.
		 * 
		 * @throws IOException
		 * 		if the path cannot be written
		 */
		public abstract OutputStream openOut(String path) throws IOException;
		
		/**
		 * Opens a path for reading.
		 * 
		 * @param forTest
		 * 		{@code true} if the stream is only opened to see whether it exists
		 * 
		 * @throws IOException
		 * 		if the path cannot be read
		 */
		public abstract ProtocolStream openStream(String path, boolean forTest) throws IOException;
		
		/**
		 * Returns the URL of a path.
		 * 
		 * @param forTest
		 * 		{@code true} if the URL only has to be built, not to lead to existing data
		 * 
		 * @throws IOException
		 * 		if the path has no URL, or leads to nothing unless for a test
		 */
		public abstract URL openURL(String path, boolean forTest) throws IOException;
	}
	
	/**
	 * An input stream opened by a protocol, with what is known of it.
	 */
	public static final class ProtocolStream {
		public final InputStream is;
		/** The size in bytes; -1 if unknown. */
		public final long size;
		public final String name;
		/** The time of the last change, in milliseconds since 1970; -1 if unknown. */
		public final long timeStamp;
		
		
		public ProtocolStream(InputStream is, long size, String name, long timeStamp) {
			this.is = is;
			this.size = size;
			this.name = name;
			this.timeStamp = timeStamp;
		}
	}
	
	
	/**
	 * Paths with a URL scheme of at least two letters, so that a drive letter such as "C:" is not
	 * taken for one.
	 */
	static final class UrlProtocol extends Protocol {
		@Override
		public boolean isCompatible(String path) {
			return hasScheme(path);
		}
		
		@Override
		public String getExpectedName(String path) {
			try {
				return super.getExpectedName(new URL(path).getPath());
			}
			catch (MalformedURLException e) {
				// A text that java.net.URL rejects is still split on its separators as a plain
				// path.
				return super.getExpectedName(path);
			}
		}
		
		@Override
		public OutputStream openOut(String path) throws IOException {
			URL url = new URL(path);
			if ("file".equals(url.getProtocol())) {
				// A file: URLConnection does not support output, so such URLs are written through
				// a FileOutputStream directly.
				return new FileOutputStream(toFile(url));
			}
			URLConnection connection = url.openConnection();
			connection.setDoOutput(true);
			return connection.getOutputStream();
		}
		
		@Override
		public ProtocolStream openStream(String path, boolean forTest) throws IOException {
			// forTest makes no difference here; the connection is opened either way.
			return open(new URL(path), getExpectedName(path));
		}
		
		@Override
		public URL openURL(String path, boolean forTest) throws IOException {
			return new URL(path);
		}
		
		private static File toFile(URL url) throws IOException {
			try {
				return new File(url.toURI());
			}
			catch (Exception e) {
				throw new IOException("Not a file: " + url, e);
			}
		}
	}
	
	/**
	 * Paths of the file system.
	 */
	static final class FileProtocol extends Protocol {
		@Override
		public boolean isCompatible(String path) {
			return !hasScheme(path);
		}
		
		/** Creates the missing parent folders first. */
		@Override
		public OutputStream openOut(String path) throws IOException {
			// Making the path absolute first gives a bare name such as "out.bin" the working
			// folder as its parent, instead of null.
			File parent = new File(path).getAbsoluteFile().getParentFile();
			if (parent != null) {
				// The result of mkdirs is not checked; if the folders are still missing, the
				// FileOutputStream below fails with FileNotFoundException.
				parent.mkdirs();
			}
			return new FileOutputStream(path);
		}
		
		@Override
		public ProtocolStream openStream(String path, boolean forTest) throws IOException {
			File file = new File(path);
			// isFile is false for folders and for missing paths alike, so both are reported as not
			// found.
			if (!file.isFile()) {
				throw new FileNotFoundException(path);
			}
			return new ProtocolStream(new FileInputStream(file), file.length(), file.getName(), file.lastModified());
		}
		
		@Override
		public URL openURL(String path, boolean forTest) throws IOException {
			File file = new File(path);
			// With forTest the URL is built even for a path that does not exist yet.
			if (!forTest && !file.exists()) {
				throw new FileNotFoundException(path);
			}
			return file.toURI().toURL();
		}
	}
	
	/**
	 * Resources of the class path; a leading separator is ignored. They cannot be written.
	 */
	static final class ResourceProtocol extends Protocol {
		private static URL find(String path) {
			// Class path resource names use '/' and have no leading separator, so "\tex\a.png"
			// becomes "tex/a.png".
			String name = Stream.removeFirstSeparator(path).replace('\\', '/');
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			// The thread's context loader is asked first. If it is missing or lacks the resource,
			// the loader of Protocols is tried, and the system loader is used when Protocols has
			// none.
			URL url = loader != null ? loader.getResource(name) : null;
			if (url == null) {
				loader = Protocols.class.getClassLoader();
				url = loader != null ? loader.getResource(name) : ClassLoader.getSystemResource(name);
			}
			return url;
		}
		
		@Override
		public boolean isCompatible(String path) {
			return !hasScheme(path);
		}
		
		@Override
		public OutputStream openOut(String path) throws IOException {
			throw new IOException("Resources cannot be written: " + path);
		}
		
		@Override
		public ProtocolStream openStream(String path, boolean forTest) throws IOException {
			return open(openURL(path, forTest), getExpectedName(path));
		}
		
		@Override
		public URL openURL(String path, boolean forTest) throws IOException {
			URL url = find(path);
			if (url == null) {
				// Unlike in FileProtocol, forTest does not relax this check: a missing resource
				// always throws.
				throw new FileNotFoundException(path);
			}
			return url;
		}
	}
	
	
	private static final Protocols INSTANCE = new Protocols();
	
	/** The protocols, in the order they are tried. */
	public final Array<Protocol> protocols = Array.of(new UrlProtocol(), new FileProtocol(), new ResourceProtocol());
	
	
	private Protocols() {}
	
	
	public static Protocols get() {
		return INSTANCE;
	}
	
	/**
	 * Opens a URL, with the size and time of last change that its connection reports.
	 */
	private static ProtocolStream open(URL url, String name) throws IOException {
		URLConnection connection = url.openConnection();
		InputStream is = connection.getInputStream();
		long time = connection.getLastModified();
		// getLastModified reports 0 when unknown and getContentLengthLong reports -1, so both
		// unknowns end up as -1.
		return new ProtocolStream(is, connection.getContentLengthLong(), name, time > 0 ? time : -1);
	}
	
	/**
	 * Tells if a path starts with a URL scheme of at least two characters followed by ':'.
	 */
	static boolean hasScheme(String path) {
		int colon = path.indexOf(':');
		// A colon at index 0 or 1 is never taken as a scheme, which keeps Windows paths like
		// "C:\x" on the file protocols.
		if (colon < 2) {
			return false;
		}
		for (int i = 0; i < colon; i++) {
			char c = path.charAt(i);
			// The first character must be a letter; later ones may also be digits, '+', '-' or
			// '.'. So "svn+ssh:x" has a scheme, while "1a:x" and "a b:x" do not.
			boolean valid = Character.isLetter(c) || (i > 0 && (Character.isDigit(c) || c == '+' || c == '-' || c == '.'));
			if (!valid) {
				return false;
			}
		}
		return true;
	}
}
