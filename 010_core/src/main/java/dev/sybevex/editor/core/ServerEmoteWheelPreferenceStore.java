/*
 * Persists the player's emote wheel slot assignments as one small JSON file, together with the
 * equipment revision they were made against. Every change reads the current file through load,
 * edits a copy, and writes the whole file back through replace, all under the instance lock, so
 * calls on one store do not interleave. Snapshot is the single validation point: loaded and
 * written data must both pass its constructor, and a file that fails it loads as an empty snapshot
 * flagged as recovered.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Remembers which wheel slot (0 to 6) shows which server-owned emote asset, together with the
 * equipment revision the assignment was made against. Kept in
 * config/sybevex/server_emote_wheel.json under the game directory.
 */
public final class ServerEmoteWheelPreferenceStore {
    /**
     * Slots run from 0 to SLOT_COUNT - 1.
     */
    static final int SLOT_COUNT = 7;

    private final Path file;

    public ServerEmoteWheelPreferenceStore(Path gameDirectory) {
        // The path is made absolute and normalized once, so every call reads and writes the same
        // file.
        this.file = Objects.requireNonNull(gameDirectory, "gameDirectory").toAbsolutePath().normalize()
                .resolve("config").resolve("sybevex").resolve("server_emote_wheel.json");
    }

    /** A missing file is empty; a damaged one is empty and flagged {@link Recovery#INVALID_STATE}. */
    public synchronized Snapshot load() throws IOException {
        byte[] bytes = LocalStoreFiles.readIfPresent(file);
        // A null from readIfPresent means there is no file, which is not treated as damage.
        if (bytes == null) {
            return Snapshot.empty(Recovery.NONE);
        }
        try {
            Map<String, Object> root = ClosedJson.object(LocalStoreFiles.readJson(bytes), "Server emote wheel");
            long revision = ClosedJson.integer(root, "equipmentRevision", "Server emote wheel");
            Map<String, Object> slots = ClosedJson.object(root.get("assignments"), "Server emote wheel assignments");
            Map<Integer, String> assignments = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : slots.entrySet()) {
                if (!(entry.getValue() instanceof String assetId)) {
                    throw new EditorImportException("Server emote wheel asset IDs must be strings");
                }
                // replace writes slot keys as decimal strings; a key that is not an integer throws
                // NumberFormatException, which is caught below.
                assignments.put(Integer.parseInt(entry.getKey()), assetId);
            }
            return new Snapshot(assignments, revision, Recovery.NONE);
        } catch (EditorImportException | RuntimeException invalid) {
            return Snapshot.empty(Recovery.INVALID_STATE);
        }
    }

    /** Puts the asset in the slot, removing it from any other slot. */
    public synchronized Snapshot assign(int slot, String assetId, long equipmentRevision) throws IOException {
        Map<Integer, String> assignments = new LinkedHashMap<>(load().assignments());
        // Removing the asset first keeps IDs unique: with {0: A, 3: B}, assign(3, A) drops slot 0
        // and overwrites slot 3, giving {3: A}.
        assignments.values().removeIf(assetId::equals);
        assignments.put(slot, assetId);
        return replace(assignments, equipmentRevision);
    }

    public synchronized Snapshot clear(int slot, long equipmentRevision) throws IOException {
        Map<Integer, String> assignments = new LinkedHashMap<>(load().assignments());
        assignments.remove(slot);
        return replace(assignments, equipmentRevision);
    }

    public synchronized Snapshot replace(Map<Integer, String> assignments, long equipmentRevision)
            throws IOException {
        // The snapshot is built before anything is written, so invalid input throws and leaves the
        // file untouched.
        Snapshot snapshot = new Snapshot(assignments, equipmentRevision, Recovery.NONE);
        Map<String, Object> slots = new LinkedHashMap<>();
        snapshot.assignments().forEach((slot, assetId) -> slots.put(Integer.toString(slot), assetId));
        LocalStoreFiles.writeJson(file, ClosedJson.map(
                "equipmentRevision", snapshot.equipmentRevision(),
                "assignments", slots));
        return snapshot;
    }

    /**
     * Slots are 0 to 6 and each asset ID (12 letters or digits) appears once. An empty snapshot has
     * revision -1, which no wardrobe revision matches.
     */
    public record Snapshot(Map<Integer, String> assignments, long equipmentRevision, Recovery recovery) {
        public Snapshot {
            Objects.requireNonNull(recovery, "recovery");
            Set<String> seen = new HashSet<>();
            List<Integer> order = new ArrayList<>(Objects.requireNonNull(assignments, "assignments").keySet());
            // Sorting the keys makes the checked map, and so the written file, list slots in
            // ascending order whatever order the caller used.
            order.sort(null);
            Map<Integer, String> checked = new LinkedHashMap<>();
            for (Integer slot : order) {
                String assetId = assignments.get(slot);
                // A duplicate asset fails because seen.add returns false on its second appearance.
                if (slot < 0 || slot >= SLOT_COUNT || assetId == null
                        || !assetId.matches("[0-9A-Za-z]{12}") || !seen.add(assetId)) {
                    throw new IllegalArgumentException("Server emote wheel preferences are invalid");
                }
                checked.put(slot, assetId);
            }
            assignments = java.util.Collections.unmodifiableMap(checked);
        }

        public static Snapshot empty(Recovery recovery) {
            // load returns this both for a missing file and for a damaged one; only the recovery
            // flag differs.
            return new Snapshot(Map.of(), -1L, recovery);
        }
    }

    public enum Recovery {
        NONE,
        INVALID_STATE
    }
}
