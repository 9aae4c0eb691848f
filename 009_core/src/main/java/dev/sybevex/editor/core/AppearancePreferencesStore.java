/*
 * Keeps a set of appearance settings in one shared JSON file so that several editor sessions can
 * use the same values, but only while a map's "appearance.persistent" entry is "On". refresh lays
 * the file's values over a local map. save takes the old and new local maps, copies the keys that
 * changed into the shared values under a lock, and returns the new map with the shared values laid
 * over it. Both go through merge, which replaces only the SettingsMenuCatalog.APPEARANCE_VALUES
 * keys and returns an immutable copy.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Shared general appearance store used to synchronize common editor settings. */
public final class AppearancePreferencesStore {
    private final Path sharedFile;

    public AppearancePreferencesStore(final Path sharedFile) {
        // Made absolute so that getParent and resolveSibling in save have a parent directory to
        // work with even when a bare file name is given.
        this.sharedFile = sharedFile.toAbsolutePath().normalize();
    }

    public static Path defaultFile() {
        return Path.of(System.getProperty("user.home"), ".sybevex", "appearance.json");
    }

    public Map<String, String> refresh(final Map<String, String> local)
            throws IOException, EditorImportException {
        // When persistence is off or the file is absent, the caller's own map is returned
        // unchanged, not a copy.
        return enabled(local) && Files.exists(sharedFile)
                ? merge(local, SettingsPreferencesStore.load(sharedFile)) : local;
    }

    public synchronized Map<String, String> save(
            final Map<String, String> previous, final Map<String, String> next)
            throws IOException, EditorImportException {
        if (!enabled(next)) return next;
        Files.createDirectories(sharedFile.getParent());
        // The lock is held on a separate sibling file, so the shared file can be rewritten while
        // the lock is held. The synchronized modifier keeps two threads of this store from asking
        // for overlapping locks, which a FileChannel within one JVM rejects.
        try (FileChannel channel = FileChannel.open(sharedFile.resolveSibling("appearance.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = channel.lock()) {
            if (!lock.isValid()) throw new IOException("Appearance lock unavailable");
            final var exists = Files.exists(sharedFile);
            final LinkedHashMap<String, String> shared = new LinkedHashMap<>(exists
                    ? SettingsPreferencesStore.load(sharedFile) : next);
            // Only keys whose values differ between previous and next override the shared copy, so
            // values written by another session survive unless this session changed them.
            if (enabled(previous)) {
                SettingsMenuCatalog.APPEARANCE_VALUES.forEach(key -> {
                    if (!Objects.equals(previous.get(key), next.get(key)))
                        shared.put(key, next.get(key));
                });
            }
            final var merged = merge(next, shared);
            // Writes only when the file is new or the shared values differ from what this session
            // last held. For example, with previous theme Dark, next Light and shared Dark, the
            // theme changed, so shared becomes Light; previous with shared laid over it then gives
            // Light, not Dark, so the file is rewritten.
            if (!exists || !merge(previous, shared).equals(previous)) {
                final var target = new LinkedHashMap<String, String>();
                SettingsMenuCatalog.APPEARANCE_VALUES.forEach(key ->
                        target.put(key, merged.get(key)));
                SettingsPreferencesStore.save(sharedFile, target);
            }
            return merged;
        }
    }

    public static boolean enabled(final Map<String, String> values) {
        return "On".equals(values.get("appearance.persistent"));
    }

    private static Map<String, String> merge(
            final Map<String, String> local, final Map<String, String> shared) {
        final LinkedHashMap<String, String> merged = new LinkedHashMap<>(local);
        SettingsMenuCatalog.APPEARANCE_VALUES.forEach(key -> merged.put(key, shared.get(key)));
        return Map.copyOf(merged);
    }
}
