/*
 * Mirrors remote streams into files under the temporary directory so that later reads come from
 * disk. get wraps a fetch in a Task that does nothing until a caller queues it, for example on the
 * cache's worker. The fetch names the local file by a SHA-1 digest of the path and copies the data
 * only when that file is missing. It then yields a Stream of the local file.
 */
package com.ixledex.io.cache;

import com.ixledex.io.Stream;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.threading.WorkerDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps local copies of streams that are not files, such as those behind a URL, in a folder of
 * the temporary directory. A stream is fetched once, by a task, and read from the copy afterwards.
 */
public final class Cache {
	/**
	 * The fetch of one stream into the cache.
	 */
	public static final class AsyncStream {
		private final Task<Stream> task;
		
		
		AsyncStream(Task<Stream> task) {
			this.task = task;
		}
		
		
		/**
		 * Returns the task whose result is the stream of the local copy.
		 */
		public Task<Stream> getTask() {
			return task;
		}
	}
	
	
	private static Cache instance;
	
	/** How many more times a failed fetch is tried. */
	public int numRetries = 2;
	/** The worker that runs the fetches. */
	public final IWorker worker = new WorkerDispatcher(1, "Cache");
	
	private final File folder;
	
	
	private Cache(File folder) {
		this.folder = folder;
	}
	
	
	/**
	 * Returns the cache, which is created on first use.
	 */
	public static synchronized Cache get() {
		if (instance == null) {
			// The folder is only named here; the first fetch creates it.
			instance = new Cache(new File(System.getProperty("java.io.tmpdir"), "ixledex-cache"));
		}
		return instance;
	}
	
	
	/**
	 * Returns the file of the local copy of a path; its name is a digest of the path, followed by
	 * the extension of the path.
	 */
	private File fileOf(Stream stream) {
		String path = stream.getPath();
		StringBuilder name = new StringBuilder();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(path.getBytes(StandardCharsets.UTF_8));
			for (byte b : digest) {
				// Each digest byte gives two hex digits, and masking with 0xf strips the sign that
				// >> keeps. For example, byte -1 becomes "ff", so the 20-byte digest always makes
				// a 40-character name.
				name.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
		}
		catch (NoSuchAlgorithmException e) {
			name.append(Integer.toHexString(path.hashCode()));
		}
		String extension = stream.getExtension();
		// An extension holding a separator is dropped, so the name stays a single file name inside
		// the folder.
		if (!extension.isEmpty() && extension.indexOf('/') < 0 && extension.indexOf('\\') < 0) {
			name.append('.').append(extension);
		}
		return new File(folder, name.toString());
	}
	
	/**
	 * Copies a stream into its cache file, unless it is there already.
	 */
	private Stream fetch(Stream stream) throws IOException {
		File file = fileOf(stream);
		if (!file.isFile()) {
			Files.createDirectories(folder.toPath());
			// The copy goes into a .part file that is moved into place afterwards. The final name
			// therefore appears only once the copy is whole, and isFile above never accepts a
			// cut-off download. REPLACE_EXISTING overwrites a .part left by an earlier failure.
			File part = new File(folder, file.getName() + ".part");
			try (InputStream is = stream.buildURL().openStream()) {
				Files.copy(is, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return new Stream(file.getPath());
	}
	
	/**
	 * Returns the fetch of a stream; its task still has to be queued on a worker.
	 */
	public AsyncStream get(Stream stream) {
		return new AsyncStream(new Task<>(task -> fetch(stream)));
	}
}
