/*
 * Turns each path that a file-tree walk passes to visitFile into a FileScanner.FileEntry built
 * from its attributes, and appends it to a list the caller supplies. Every entry shares the same
 * ScanRoot and scan context given at construction.
 */
package app.scan;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.List;

final class FileEntryVisitor extends SimpleFileVisitor<Path> {
    private final ScanRoot owner;
    private final boolean checkExecutable;
    /**
     * The caller's list is filled in place, so the caller holds the results once the walk ends.
     */
    private final List<FileScanner.FileEntry> entries;
    private final FileScanner.ScanContext context;

    FileEntryVisitor(ScanRoot root, boolean checkExecutable, List<FileScanner.FileEntry> entries, FileScanner.ScanContext context) {
        this.owner = root;
        this.checkExecutable = checkExecutable;
        this.entries = entries;
        this.context = context;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
        File entryFile = file.toFile();
        boolean dir = attributes.isDirectory();
        // The && skips the canExecute filesystem query entirely when checkExecutable is false,
        // leaving exec false.
        boolean exec = this.checkExecutable && entryFile.canExecute();
        boolean link = attributes.isSymbolicLink();
        attributes.isRegularFile();
        attributes.creationTime().toMillis();
        Instant modifiedAt = attributes.lastModifiedTime().toInstant();
        ScanRoot.FileInfo info = new ScanRoot.FileInfo(entryFile, dir, exec, link, modifiedAt, attributes.size());
        // Each visited path adds one entry, in the order the walk reaches it.
        this.entries.add(new FileScanner.FileEntry(entryFile, this.owner, info, this.context));
        return FileVisitResult.CONTINUE;
    }

    // Entries that cannot be read are skipped and the walk goes on.
    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exception) throws IOException {
        return FileVisitResult.CONTINUE;
    }
}
