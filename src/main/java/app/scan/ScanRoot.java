/*
 * Wraps the start path of a scan and defines the per-file record, which keeps whether a file is a
 * directory and its size.
 */
package app.scan;

import java.io.File;
import java.nio.file.Path;
import java.time.Instant;

/**
 * A folder whose files a {@link FileScanner} lists.
 */
public final class ScanRoot {
    /**
     * What the scan found out about a file.
     */
    public static final class FileInfo {
        public final boolean directory;
        /** The size in bytes. */
        public final long size;

        public FileInfo(File file, boolean directory, boolean executable, boolean symbolicLink, Instant modifiedAt,
                long size) {
            this.directory = directory;
            this.size = size;
        }
    }

    private final Path path;

    public ScanRoot(Path path) {
        // Stored as given, with no null check; getPath returns this same object.
        this.path = path;
    }

    public Path getPath() {
        return this.path;
    }
}
