/*
 * Collects one entry per file below a root by handing Files.walkFileTree a visitor that gets the
 * root, the executable-check flag, the output list and a per-scan context. The visitor fills the
 * list, and scan returns the list once the walk completes. A scanner holds only its flag, so one
 * instance can run any number of scans.
 */
package app.scan;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files below a {@link ScanRoot}, walking its whole tree.
 */
public final class FileScanner {
    /**
     * What the files of one scan share.
     */
    public static final class ScanContext {
    }

    /**
     * A file found by a scan.
     */
    public static final class FileEntry {
        public final File file;
        public final ScanRoot root;
        public final ScanRoot.FileInfo info;
        public final ScanContext context;

        public FileEntry(File file, ScanRoot root, ScanRoot.FileInfo info, ScanContext context) {
            this.file = file;
            this.root = root;
            this.info = info;
            this.context = context;
        }
    }

    private final boolean checkExecutable;

    /**
     * @param checkExecutable
     *        {@code true} to find out which files are executable, at the cost of one more call per
     *        file
     */
    public FileScanner(boolean checkExecutable) {
        this.checkExecutable = checkExecutable;
    }

    /**
     * Lists the files below a root, in walk order; files that cannot be read are left out.
     */
    public List<FileEntry> scan(ScanRoot root) throws IOException {
        List<FileEntry> entries = new ArrayList<>();
        // Created anew on every call, so each walk's visitor gets its own context.
        ScanContext context = new ScanContext();
        // The walk runs to completion before this returns; an IOException from it propagates, and
        // the list gathered so far is discarded.
        Files.walkFileTree(root.getPath(), new FileEntryVisitor(root, this.checkExecutable, entries, context));
        return entries;
    }
}
