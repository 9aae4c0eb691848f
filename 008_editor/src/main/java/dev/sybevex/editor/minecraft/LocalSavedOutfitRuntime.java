/*
 * Caches the saved-outfit snapshot for the current client and profile id, loading it through
 * LocalSavedOutfitStore the first time it is needed. Each save, rename and delete writes through
 * the store and replaces the cache with the snapshot the store returns, so the cache follows the
 * last successful write. ensureCelesteRedFixtures adds two outfits, with 6 and 10 selections, for
 * one account name in development builds.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.LocalSavedOutfitStore;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_310;

final class LocalSavedOutfitRuntime {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/SavedOutfits");
    private static final String CELESTE_RED_NAME = "NovaTester";
    private static final String SIX_ACCESSORY_FIXTURE = "NovaTester \u00b7 6 accessories";
    private static final String TEN_ACCESSORY_FIXTURE = "NovaTester \u00b7 10 accessories";

    private static LocalSavedOutfitRuntime instance;
    private final class_310 minecraft;
    private final UUID profileId;
    private final LocalSavedOutfitStore store;
    private LocalSavedOutfitStore.Snapshot snapshot;

    private LocalSavedOutfitRuntime(class_310 minecraft, UUID profileId) {
        this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
        this.profileId = Objects.requireNonNull(profileId, "profileId");
        this.store = new LocalSavedOutfitStore(minecraft.field_1697.toPath(), profileId);
    }

    static LocalSavedOutfitRuntime instance() {
        class_310 minecraft = class_310.method_1551();
        UUID profileId = minecraft.method_1548().method_44717();
        // A new instance with an empty cache is made when the client instance or the profile id
        // changes, so one profile's outfits are not served for another.
        if (instance == null || instance.minecraft != minecraft
            || !instance.profileId.equals(profileId)) instance = new LocalSavedOutfitRuntime(minecraft, profileId);
        return instance;
    }

    LocalSavedOutfitStore.Snapshot snapshot() {
        if (snapshot != null) return snapshot;
        try {
            snapshot = store.load();
            // A load failure caches the empty snapshot built with true, so the failure is logged
            // once and not retried until the instance is replaced.
            if (snapshot.recovered()) {
                LOGGER.log(
                    System.Logger.Level.WARNING,
                    "Recovered invalid saved outfits for profile " + profileId);
            }
        } catch (IOException | RuntimeException failure) {
            snapshot = LocalSavedOutfitStore.Snapshot.empty(true);
            LOGGER.log(System.Logger.Level.WARNING, "Could not load saved outfits", failure);
        }
        return snapshot;
    }

    LocalSavedOutfitStore.Outfit save(
        String name, String skinId, Map<String, String> selections
    ) throws IOException {
        snapshot = store.saveNew(name, skinId, selections);
        // The returned outfit is taken as the last entry of the snapshot that saveNew returned.
        return snapshot.outfits().getLast();
    }

    LocalSavedOutfitStore.Outfit rename(String outfitId, String name) throws IOException {
        snapshot = store.rename(outfitId, name);
        // Throws IllegalStateException if the snapshot the store returned has no outfit with this
        // id.
        return snapshot.outfits()
            .stream()
            .filter(outfit -> outfit.id().equals(outfitId))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Renamed outfit is unavailable"));
    }

    void delete(String outfitId) throws IOException {
        snapshot = store.delete(outfitId);
    }

    void ensureCelesteRedFixtures(
        List<SybevexWardrobeRuntime.Item> wardrobeItems
    ) {
        // Requires a development build and an account name that matches CELESTE_RED_NAME ignoring
        // case; an empty item list also skips the fixtures.
        if (!SybevexBuildProfile.development()
            || !CELESTE_RED_NAME.equalsIgnoreCase(minecraft.method_1548().method_1676())) return;
        if (wardrobeItems.isEmpty()) return;
        try {
            ensureFixture(SIX_ACCESSORY_FIXTURE, 6, wardrobeItems);
            ensureFixture(TEN_ACCESSORY_FIXTURE, 10, wardrobeItems);
        } catch (IOException | IllegalStateException failure) {
            LOGGER.log(
                System.Logger.Level.WARNING,
                "Could not install NovaTester saved-outfit fixtures", failure);
        }
    }

    private void ensureFixture(
        String name,
        int accessoryCount,
        List<SybevexWardrobeRuntime.Item> wardrobeItems
    ) throws IOException {
        // Existing outfits are matched by exact name, so each fixture is created at most once per
        // stored list.
        if (snapshot().outfits().stream().anyMatch(outfit -> outfit.name().equals(name))) return;
        LinkedHashMap<String, String> selections = new LinkedHashMap<>();
        for (SybevexWardrobeRuntime.Item item : wardrobeItems) {
            // Owned items are taken in list order until the count is reached; putIfAbsent ignores
            // repeated cosmetic ids.
            if (item.owned() && selections.size() < accessoryCount) {
                selections.putIfAbsent(item.cosmeticId(), "default");
            }
        }
        // Remaining selections are filled with generated ids. For example, 4 owned items and a
        // count of 6 add DevOutfit001 and DevOutfit002.
        for (int index = 1; selections.size() < accessoryCount; index++) {
            selections.putIfAbsent("DevOutfit%03d".formatted(index), "default");
        }
        // This saveNew call passes no skin id, unlike the one in save.
        snapshot = store.saveNew(name, selections);
    }
}
