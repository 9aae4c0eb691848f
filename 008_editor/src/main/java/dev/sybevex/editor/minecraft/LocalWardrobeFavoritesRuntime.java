/*
 * Keeps one cached favorites view for the current game object and profile id, loading it from a
 * LocalWardrobeFavoritesStore on first use and replacing the whole runtime when either changes.
 * Reads and toggles go through ensureLoaded, so the store is read at most once per runtime. The
 * revision counter rises on that load and on each successful toggle, which lets callers detect
 * change without comparing sets. Store failures are logged and leave the last snapshot in place
 * instead of propagating.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.LocalWardrobeFavoritesStore;

import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_310;

/**
 * Uses Minecraft's active profile as the local favorites identity.
 */
public final class LocalWardrobeFavoritesRuntime {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/WardrobeFavorites");

    /**
     * Shared runtime; instance() swaps it out whenever the game object or profile id no longer
     * match.
     */
    private static LocalWardrobeFavoritesRuntime instance;

    private final class_310 minecraft;
    private final UUID profileId;
    private final LocalWardrobeFavoritesStore store;
    private LocalWardrobeFavoritesStore.Snapshot snapshot;
    /**
     * Starts at 0, so the first load makes it 1, and each successful toggle adds one more.
     */
    private long revision;

    private LocalWardrobeFavoritesRuntime(class_310 minecraft, UUID profileId) {
        this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
        this.profileId = Objects.requireNonNull(profileId, "profileId");
        store = new LocalWardrobeFavoritesStore(minecraft.field_1697.toPath(), profileId);
    }

    public static LocalWardrobeFavoritesRuntime instance() {
        class_310 minecraft = class_310.method_1551();
        UUID profileId = minecraft.method_1548().method_44717();
        // The game object is compared by identity and the profile by equals; a replaced runtime
        // starts unloaded and reloads from its own store.
        if (instance == null || instance.minecraft != minecraft || !instance.profileId.equals(profileId)) {
            instance = new LocalWardrobeFavoritesRuntime(minecraft, profileId);
        }
        return instance;
    }

    public boolean isFavorite(String cosmeticId) {
        return snapshot().contains(cosmeticId);
    }

    public Set<String> favorites() {
        return snapshot().cosmeticIds();
    }

    public long revision() {
        ensureLoaded();
        return revision;
    }

    public boolean toggle(String cosmeticId) {
        ensureLoaded();
        try {
            snapshot = store.toggle(cosmeticId);
            revision = Math.incrementExact(revision);
            return snapshot.contains(cosmeticId);
        } catch (IOException | RuntimeException failure) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Could not update wardrobe favorite " + cosmeticId, failure);
            // On failure the snapshot from before the toggle is still held, so the answer reflects
            // the stored state rather than the requested one.
            return snapshot.contains(cosmeticId);
        }
    }

    private LocalWardrobeFavoritesStore.Snapshot snapshot() {
        ensureLoaded();
        return snapshot;
    }

    private void ensureLoaded() {
        if (snapshot != null) {
            return;
        }
        // A non-null snapshot, even an empty fallback, stops later calls from trying to load again
        // for this runtime.
        try {
            snapshot = store.load();
            if (snapshot.recovered()) {
                LOGGER.log(System.Logger.Level.WARNING,
                        "Recovered invalid wardrobe favorites for profile " + profileId);
            }
        } catch (IOException | RuntimeException failure) {
            snapshot = LocalWardrobeFavoritesStore.Snapshot.empty(true);
            LOGGER.log(System.Logger.Level.WARNING,
                    "Could not load wardrobe favorites for profile " + profileId, failure);
        }
        // Bumped after a failed load as well, so the fallback counts as a change like a real load.
        revision = Math.incrementExact(revision);
    }
}
