/*
 * Keeps the latest cosmetic imported through one importer. The three import paths all end in
 * importFile, which replaces the current value only after the importer returns. A failed import
 * therefore leaves the previous cosmetic in place. Every public method is synchronized on the
 * session, so imports run one at a time and current never sees a half-finished one.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Thread-safe owner of the most recently imported in-memory cosmetic. */
public final class EditorSession {
    /**
     * Counts every directory entry, including skipped ones; the 513th entry aborts the scan.
     */
    private static final int MAXIMUM_STAGED_ENTRIES = 512;

    private final BbModelImporter importer;
    /**
     * Null until the first successful import; guarded by the session's monitor.
     */
    private ImportedCosmetic current;

    public EditorSession() {
        this(new BbModelImporter());
    }

    public EditorSession(BbModelImporter importer) {
        this.importer = Objects.requireNonNull(importer, "importer");
    }

    public synchronized ImportedCosmetic importFile(Path file) throws EditorImportException {
        final ImportedCosmetic imported = importer.importFile(file);
        current = imported;
        return imported;
    }

    /** Imports the first supported artifact in drop-event order. */
    public synchronized ImportedCosmetic importDropped(List<Path> paths) throws EditorImportException {
        Objects.requireNonNull(paths, "paths");
        for (Path path : paths) {
            // Unsupported paths are skipped, and only the first path CosmeticSourceFormat
            // recognizes is imported; later paths in the list are never tried, even if that import
            // fails.
            if (isSupportedCosmetic(path)) {
                return importFile(path);
            }
        }
        throw new EditorImportException("Drop at least one .sybevex package or .bbmodel file into the editor");
    }

    /**
     * Imports the newest supported artifact in the given staged import directory. The scan is non-recursive and
     * capped.
     */
    public synchronized ImportedCosmetic importNewest(Path directory) throws IOException, EditorImportException {
        Objects.requireNonNull(directory, "directory");
        // With NOFOLLOW_LINKS a symbolic link to a directory fails this check.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            throw new EditorImportException("The staged import directory does not exist: "
                + "../../../../sybevex/dev/imports");
        }
        Path newest = null;
        long newestModified = Long.MIN_VALUE;
        int entries = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory)) {
            for (Path candidate : files) {
                entries++;
                if (entries > MAXIMUM_STAGED_ENTRIES) {
                    throw new EditorImportException("The staged import directory exceeds "
                        + MAXIMUM_STAGED_ENTRIES + " entries");
                }
                // Links, non-regular files and unrecognized names are skipped but still count
                // toward the cap.
                if (Files.isSymbolicLink(candidate) || !Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS)
                    || !isSupportedCosmetic(candidate)) {
                    continue;
                }
                final long modified = lastModified(candidate);
                // Strict greater-than keeps the earlier-listed file on equal times, and directory
                // stream order is unspecified, so ties have no fixed winner.
                if (newest == null || modified > newestModified) {
                    newest = candidate;
                    newestModified = modified;
                }
            }
        }
        if (newest == null) {
            throw new EditorImportException("No .bbmodel or .sybevex files are staged in "
                + "../../../../sybevex/dev/imports");
        }
        return importFile(newest);
    }

    public synchronized Optional<ImportedCosmetic> current() {
        return Optional.ofNullable(current);
    }

    /**
     * The name is lowercased before lookup, so FILE.BBMODEL is looked up the same as file.bbmodel;
     * a path with no file name, such as a root, is unsupported.
     */
    private static boolean isSupportedCosmetic(Path path) {
        return path != null && path.getFileName() != null
            && CosmeticSourceFormat.fromFileName(path.getFileName().toString().toLowerCase(Locale.ROOT))
                != null;
    }

    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis();
        } catch (IOException ignored) {
            // An unreadable time sorts as oldest: such a file is picked only when no candidate has
            // a readable time, and then only if it is listed first.
            return Long.MIN_VALUE;
        }
    }
}
