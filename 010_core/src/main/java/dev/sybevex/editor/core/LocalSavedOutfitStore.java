/*
 * Stores one profile's saved outfits as a JSON array in a per-profile file. There is no cache:
 * every change calls load() to read the current file, edits that list and passes it to write(),
 * which saves it and returns the new Snapshot. Because a damaged file loads as empty, the next
 * saveNew(), rename() or delete() replaces it with only what that change leaves. Methods
 * synchronize on the store, which orders calls on one instance only.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Outfits a profile saved in the wardrobe (a name, an optional skin and the cosmetic id to texture
 * variant selections), kept per profile in config/sybevex/outfits/&lt;profile&gt;.json under the game
 * directory, in the order they were saved.
 */
public final class LocalSavedOutfitStore {
    /**
     * Applies to the name after surrounding whitespace is stripped.
     */
    static final int MAXIMUM_NAME_LENGTH = 64;

    private final Path file;

    public LocalSavedOutfitStore(Path gameDirectory, UUID profileId) {
        // Each profile id gets its own file name, so profiles never share outfits.
        this.file = Objects.requireNonNull(gameDirectory, "gameDirectory").toAbsolutePath().normalize()
                .resolve("config").resolve("sybevex").resolve("outfits")
                .resolve(Objects.requireNonNull(profileId, "profileId") + ".json");
    }

    /** A missing file is empty; a damaged one is empty and flagged recovered. */
    public synchronized Snapshot load() throws IOException {
        byte[] bytes = LocalStoreFiles.readIfPresent(file);
        if (bytes == null) {
            return Snapshot.empty(false);
        }
        try {
            var root = ClosedJson.object(LocalStoreFiles.readJson(bytes), "Saved outfits");
            List<Outfit> outfits = new ArrayList<>();
            for (Object raw : ClosedJson.array(root.get("outfits"), "Saved outfits")) {
                var outfit = ClosedJson.object(raw, "Saved outfit");
                Object skinId = outfit.get("skinId");
                // skinId may be absent or null, which loads as null; any other non-string value
                // rejects the whole file.
                if (skinId != null && !(skinId instanceof String)) {
                    throw new EditorImportException("Saved outfit skinId must be a string");
                }
                Map<String, String> selections = new LinkedHashMap<>();
                for (var entry : ClosedJson.object(outfit.get("selections"), "Saved outfit selections").entrySet()) {
                    // Every selection value must be a string; one bad value makes load() return an
                    // empty, recovered snapshot.
                    if (!(entry.getValue() instanceof String variant)) {
                        throw new EditorImportException("Saved outfit variants must be strings");
                    }
                    selections.put(entry.getKey(), variant);
                }
                // The Outfit constructor runs here too, so a stored name that strips to empty or
                // exceeds 64 characters also counts as damage.
                outfits.add(new Outfit(ClosedJson.string(outfit, "id", "Saved outfit"),
                        ClosedJson.string(outfit, "name", "Saved outfit"), (String) skinId, selections));
            }
            return new Snapshot(outfits, false);
        } catch (EditorImportException | RuntimeException invalid) {
            return Snapshot.empty(true);
        }
    }

    public synchronized Snapshot saveNew(String name, Map<String, String> selections) throws IOException {
        return saveNew(name, null, selections);
    }

    /**
     * Appends a new outfit. The same skin and selections saved before under any name are refused
     * with {@link DuplicateOutfitException}.
     */
    public synchronized Snapshot saveNew(String name, String skinId, Map<String, String> selections)
            throws IOException {
        // The Outfit is built before the file is read, so an invalid name fails with
        // IllegalArgumentException without touching the disk.
        Outfit outfit = new Outfit(UUID.randomUUID().toString(), name, skinId, selections);
        List<Outfit> outfits = new ArrayList<>(load().outfits());
        for (Outfit existing : outfits) {
            // Names and ids are ignored: two outfits with null skins and selections {"hat":"red"}
            // are duplicates, and selection order does not matter because Map equality compares
            // entries.
            if (Objects.equals(existing.skinId(), outfit.skinId()) && existing.selections().equals(outfit.selections())) {
                throw new DuplicateOutfitException("This outfit is already saved as " + existing.name());
            }
        }
        outfits.add(outfit);
        return write(outfits);
    }

    public synchronized Snapshot rename(String outfitId, String name) throws IOException {
        List<Outfit> outfits = new ArrayList<>(load().outfits());
        for (int index = 0; index < outfits.size(); index++) {
            Outfit outfit = outfits.get(index);
            if (outfit.id().equals(outfitId)) {
                // The id and position stay the same; only the name changes, and the Outfit
                // constructor validates it again.
                outfits.set(index, new Outfit(outfit.id(), name, outfit.skinId(), outfit.selections()));
                return write(outfits);
            }
        }
        throw new IllegalArgumentException("Saved outfit not found: " + outfitId);
    }

    public synchronized Snapshot delete(String outfitId) throws IOException {
        List<Outfit> outfits = new ArrayList<>(load().outfits());
        // An unknown id removes nothing, but the file is still written.
        outfits.removeIf(outfit -> outfit.id().equals(outfitId));
        return write(outfits);
    }

    private Snapshot write(List<Outfit> outfits) throws IOException {
        List<Object> encoded = new ArrayList<>();
        for (Outfit outfit : outfits) {
            encoded.add(ClosedJson.map("id", outfit.id(), "name", outfit.name(), "skinId", outfit.skinId(),
                    "selections", new LinkedHashMap<String, Object>(outfit.selections())));
        }
        LocalStoreFiles.writeJson(file, ClosedJson.map("outfits", encoded));
        return new Snapshot(outfits, false);
    }

    /** skinId is null when the outfit keeps whatever skin is active. */
    public record Outfit(String id, String name, String skinId, Map<String, String> selections) {
        public Outfit {
            Objects.requireNonNull(id, "id");
            name = Objects.requireNonNull(name, "name").strip();
            if (name.isEmpty() || name.length() > MAXIMUM_NAME_LENGTH) {
                throw new IllegalArgumentException("Outfit names must be 1 to " + MAXIMUM_NAME_LENGTH + " characters");
            }
            // The copy keeps insertion order, so selections are written back in the order they
            // were read or given.
            selections = Collections.unmodifiableMap(new LinkedHashMap<>(selections));
        }
    }

    public record Snapshot(List<Outfit> outfits, boolean recovered) {
        public Snapshot {
            outfits = List.copyOf(outfits);
        }

        public static Snapshot empty(boolean recovered) {
            return new Snapshot(List.of(), recovered);
        }
    }

    /** The outfit is already saved. */
    public static final class DuplicateOutfitException extends IOException {
        private static final long serialVersionUID = 1L;

        public DuplicateOutfitException(String message) {
            super(message);
        }
    }
}
