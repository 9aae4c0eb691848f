/*
 * Holds the last emote imported from a drop. importDropped scans the dropped paths in order and
 * imports the first whose name ends in .bbmodel or .sybevex through BbModelEmoteImporter. Because
 * the method is synchronized, concurrent drops import one at a time.
 */
package dev.sybevex.editor.core;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Thread-safe owner of the most recently imported in-memory emote; the emote twin of EditorSession. */
public final class EmoteEditorSession {
    private final BbModelEmoteImporter importer;
    /**
     * Guarded by this. It changes only after an import succeeds.
     */
    private ImportedEmote current;

    public EmoteEditorSession() {
        this.importer = new BbModelEmoteImporter();
    }

    /** Imports the first supported artifact in drop-event order; a failed import keeps the previous emote. */
    public synchronized ImportedEmote importDropped(List<Path> paths) throws EditorImportException {
        Objects.requireNonNull(paths, "paths");
        for (Path path : paths) {
            // Only the first supported path is tried. If its import throws, the exception
            // propagates, current keeps its old value and later paths are never tried.
            if (isSupportedEmote(path)) {
                ImportedEmote imported = importer.importFile(path);
                current = imported;
                return imported;
            }
        }
        throw new EditorImportException("Drop at least one .sybevex emote package or .bbmodel file into the preview");
    }

    private static boolean isSupportedEmote(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        // Matching ignores case, so "Dance.SYBEVEX" counts.
        return name.endsWith(".bbmodel") || name.endsWith(".sybevex");
    }
}
