/*
 * Lists the developer cosmetic files under a game folder. scanPackages makes sure the cosmetics
 * folder exists and scans it, and scans the capes folder too when that exists as a real folder.
 * scanDirectory keeps only recognised regular files, and entry() reads package metadata, turning
 * any failure into a diagnostic string instead of an exception, so one bad package never stops the
 * listing.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * The developer cosmetics a creator keeps under &lt;game&gt;/sybevex/dev/cosmetics (capes under
 * sybevex/dev/capes). A scan reads each file's metadata without a full import; a package that
 * cannot be read is still listed, with its diagnostic.
 */
public final class LocalCosmeticCatalogue {
    /** Counts every directory entry, so a huge folder fails instead of stalling the scan. */
    private static final int MAXIMUM_ENTRIES = 512;

    public LocalCosmeticCatalogue() {
    }

    /** Creates &lt;game&gt;/sybevex/dev/cosmetics when needed and returns it. */
    public Path ensureCosmeticsDirectory(Path gameDirectory) throws IOException, EditorImportException {
        // Refuses a symbolic link at the cosmetics path, then creates the folder with any missing
        // parents.
        return ensureDirectory(devDirectory(gameDirectory).resolve("cosmetics"));
    }

    /** Lists the packages and legacy models of the cosmetics and capes folders, by file name. */
    public List<Entry> scanPackages(Path gameDirectory) throws IOException, EditorImportException {
        List<Entry> entries = new ArrayList<>(scanDirectory(ensureCosmeticsDirectory(gameDirectory)));
        Path capes = devDirectory(gameDirectory).resolve("capes");
        // The capes folder is optional and never created; a link in its place is skipped rather
        // than followed.
        if (Files.isDirectory(capes, LinkOption.NOFOLLOW_LINKS)) {
            entries.addAll(scanDirectory(capes));
        }
        // Cosmetics come first and each folder is sorted on its own, so the combined list is not
        // sorted across both folders. The returned list is unmodifiable.
        return List.copyOf(entries);
    }

    private static Path devDirectory(Path gameDirectory) {
        return Objects.requireNonNull(gameDirectory, "gameDirectory").toAbsolutePath().normalize()
                .resolve("sybevex").resolve("dev");
    }

    private static Path ensureDirectory(Path directory) throws IOException, EditorImportException {
        // The check runs before creation, so an existing link is refused rather than passed to
        // createDirectories.
        if (Files.isSymbolicLink(directory)) {
            throw new EditorImportException("The developer content folder must not be a symbolic link: " + directory);
        }
        Files.createDirectories(directory);
        return directory;
    }

    private static List<Entry> scanDirectory(Path directory) throws IOException, EditorImportException {
        List<Entry> entries = new ArrayList<>();
        int seen = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path path : stream) {
                // The count includes entries that are skipped below, so a folder of 513 unrelated
                // files still fails. The limit applies to each folder separately.
                if (++seen > MAXIMUM_ENTRIES) {
                    throw new EditorImportException("Too many files in " + directory);
                }
                String fileName = path.getFileName().toString();
                CosmeticSourceFormat format = CosmeticSourceFormat.fromFileName(fileName);
                // A null format means the name matches no known source format. The regular-file
                // check without following links drops subfolders and links.
                if (format != null && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    entries.add(entry(path, fileName, format));
                }
            }
        }
        // Orders by file name ignoring case, so "Alpha" sorts before "beta".
        entries.sort(Comparator.comparing(Entry::fileName, String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    private static Entry entry(Path source, String fileName, CosmeticSourceFormat format) {
        // Legacy models get file-only metadata without being opened, so their diagnostic is always
        // empty.
        if (format == CosmeticSourceFormat.LEGACY_BBMODEL) {
            return new Entry(source, fileName, format, CosmeticMetadata.legacy(source, null), "");
        }
        try {
            // Canonical and plain packages share the container, so the reader serves both.
            return new Entry(source, fileName, format, new SybevexPackageReader().readPackage(source).metadata(), "");
        } catch (Exception invalid) {
            // An exception with a null message falls back to its class name, so a null message
            // never leaves the diagnostic empty and validMetadata() false-negative free.
            String message = invalid.getMessage() == null ? invalid.getClass().getSimpleName() : invalid.getMessage();
            return new Entry(source, fileName, format, CosmeticMetadata.legacy(source, null), message);
        }
    }

    /**
     * One file of the catalogue. diagnostic is empty when the metadata was read; otherwise it says
     * why the package cannot be used and metadata only holds the file name.
     */
    public record Entry(Path source, String fileName, CosmeticSourceFormat format, CosmeticMetadata metadata,
            String diagnostic) {
        public Entry {
            // Stored absolute and normalized, matching the form of the paths the scan produces.
            source = Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
            Objects.requireNonNull(fileName, "fileName");
            Objects.requireNonNull(format, "format");
            Objects.requireNonNull(metadata, "metadata");
            Objects.requireNonNull(diagnostic, "diagnostic");
        }

        public boolean validMetadata() {
            return diagnostic.isEmpty();
        }
    }
}
