/*
 * Keeps one profile's favorite cosmetic ids as a JSON array in a per-profile file. toggle() reads
 * the current file through load(), flips one id and writes the whole set back. A damaged file
 * loads as empty, so toggling replaces it with a set holding just the toggled id. Ids keep the
 * order in which they were first added throughout.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The wardrobe items a profile marked as favorites, kept per profile in
 * config/sybevex/favorites/&lt;profile&gt;.json under the game directory.
 */
public final class LocalWardrobeFavoritesStore {
    private final Path file;

    public LocalWardrobeFavoritesStore(Path gameDirectory, UUID profileId) {
        this.file = Objects.requireNonNull(gameDirectory, "gameDirectory").toAbsolutePath().normalize()
                .resolve("config").resolve("sybevex").resolve("favorites")
                .resolve(Objects.requireNonNull(profileId, "profileId") + ".json");
    }

    /** A missing file is empty; a damaged one is empty and flagged recovered. */
    public synchronized Snapshot load() throws IOException {
        byte[] bytes = LocalStoreFiles.readIfPresent(file);
        if (bytes == null) {
            return Snapshot.empty(false);
        }
        try {
            var root = ClosedJson.object(LocalStoreFiles.readJson(bytes), "Wardrobe favorites");
            Set<String> ids = new LinkedHashSet<>();
            for (Object id : ClosedJson.array(root.get("cosmeticIds"), "Wardrobe favorites cosmeticIds")) {
                // Any non-string or blank id rejects the whole file rather than being skipped.
                if (!(id instanceof String text) || text.isBlank()) {
                    throw new EditorImportException("Wardrobe favorite ids must be strings");
                }
                // Repeated ids in the file collapse into one, kept at the position of the first.
                ids.add(text);
            }
            return new Snapshot(ids, false);
        } catch (EditorImportException | RuntimeException invalid) {
            return Snapshot.empty(true);
        }
    }

    /** Adds the id when absent, removes it when present, and saves. */
    public synchronized Snapshot toggle(String cosmeticId) throws IOException {
        if (Objects.requireNonNull(cosmeticId, "cosmeticId").isBlank()) {
            throw new IllegalArgumentException("Cosmetic id is blank");
        }
        Set<String> ids = new LinkedHashSet<>(load().cosmeticIds());
        // remove() returns false when the id was absent, which is what decides between removing
        // and adding; a newly added id goes to the end.
        if (!ids.remove(cosmeticId)) {
            ids.add(cosmeticId);
        }
        LocalStoreFiles.writeJson(file, ClosedJson.map("cosmeticIds", new ArrayList<>(ids)));
        // The returned snapshot reflects what was just written without reading the file again.
        return new Snapshot(ids, false);
    }

    public record Snapshot(Set<String> cosmeticIds, boolean recovered) {
        public Snapshot {
            // Copying into a LinkedHashSet keeps the order, while the unmodifiable wrapper stops
            // callers from changing the snapshot.
            cosmeticIds = Collections.unmodifiableSet(new LinkedHashSet<>(cosmeticIds));
        }

        public static Snapshot empty(boolean recovered) {
            return new Snapshot(Set.of(), recovered);
        }

        public boolean contains(String cosmeticId) {
            return cosmeticIds.contains(cosmeticId);
        }
    }
}
