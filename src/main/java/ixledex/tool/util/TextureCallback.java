/*
 * Stream callback for texture loading: when a file is missing it looks for a file with the same
 * base name and another extension that TextureIO supports, and it logs opening, failures and
 * closes when it was given a logger.
 */
package ixledex.tool.util;

import ixledex.tool.plugin.service.log.PluginLogger;

import com.ixledex.io.IStreamCallback;
import com.ixledex.io.Stream;
import com.ixledex.texture.TextureIO;

public class TextureCallback implements IStreamCallback {
	private final PluginLogger log;

	public TextureCallback(PluginLogger log) {
		this.log = log;
	}

	public TextureCallback() {
		this.log = null;
	}

	@Override
	public Stream open(StreamOpenState state, Stream stream) {
		switch (state) {
		case NotFound:
			String path = stream.getPath();
			if (path == null)
				return stream;

			int ext = path.lastIndexOf(".");
			// No dot, or a dot only at index 0, leaves the stream unchanged.
			if (ext <= 0)
				return stream;

			// strip extension of current file
			String p = path.substring(0, ext + 1);
			for (String e : TextureIO.get().getExtensions(true)) {
				if (e.equalsIgnoreCase(stream.getExtension()))
					continue; // skip if same we already know
				Stream s = new Stream(p + e);
				// The first existing candidate in the extension list order wins; if none exists,
				// the original stream is returned.
				if (s.exists())
					return s;
			}
			break;
		case Opening:
			if (log != null)
				log.log(PluginLogger.LogMessage.FileOpening, stream.getName());
			break;
		case OpenFailed:
			if (log != null)
				log.log(PluginLogger.LogMessage.FileError, stream.getPath());
			break;
		}
		return stream;
	}

	@Override
	public void close(StreamCloseState state, Stream stream) {
		if (log != null)
			log.log(PluginLogger.LogMessage.FileClose, stream.getName());
	}

}
