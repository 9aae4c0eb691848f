/*
 * Round-trips each small local store under config/sybevex in a temporary game directory and checks
 * how it recovers from damaged files. Values saved through one instance must load identically
 * through a new one. Damaged input yields defaults or empty data with a recovery flag instead of
 * an exception. Favorites and outfits are kept in one file per profile UUID.
 */
package dev.sybevex.editor.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalStoresTest {
    @TempDir
    Path game;

    @Test
    void clientSettingsRoundTripAndRecovery() throws Exception {
        Path file = game.resolve("config/sybevex/sybevex.json");
        LocalClientSettingsStore store = new LocalClientSettingsStore(file);
        LocalClientSettingsStore.Snapshot saved = store.save(1.5, new LocalClientSettingsStore.CameraSettings(
                        6, -30, 60, 0, 1, 0), 250, 100, 1_000,
                new LocalClientSettingsStore.PlayerPreviewTurnSettings(true, false, 4),
                new LocalClientSettingsStore.EmoteActionbarSettings(61),
                LocalClientSettingsStore.SybevexVisibilitySettings.defaults()
                        .withEmoteAudience(LocalClientSettingsStore.AudienceMode.FRIENDS_ONLY),
                LocalClientSettingsStore.EmotePerspective.FIRST, false, 8, 16, 2, false, true, 100, 200);
        assertEquals(saved, new LocalClientSettingsStore(file).load());

        // A file of an older format keeps what it has and asks to be rewritten.
        Files.writeString(file, "{\"camera\":{\"defaultDistanceBlocks\":7}}");
        LocalClientSettingsStore.Snapshot upgraded = store.load();
        assertEquals(7.0, upgraded.cameraSettings().defaultDistanceBlocks());
        assertEquals(LocalClientSettingsStore.Migration.UPGRADED, upgraded.migration());

        // Broken JSON, an unknown perspective name and a fade time of 99999 ms each count as
        // invalid.
        for (String damaged : List.of("{not json", "{\"version\":1,\"emotes\":{\"perspective\":\"sideways\"}}",
                "{\"version\":1,\"animation\":{\"fadeMillis\":99999}}")) {
            Files.writeString(file, damaged);
            LocalClientSettingsStore.Snapshot recovered = store.load();
            assertEquals(LocalClientSettingsStore.Recovery.INVALID_STATE, recovered.recovery());
            // Invalid files load as defaults, and the next assertion shows the damaged file is
            // left as it was, not overwritten.
            assertEquals(LocalClientSettingsStore.Snapshot.defaults().cameraSettings(), recovered.cameraSettings());
            assertEquals(damaged, Files.readString(file));
        }
        // save checks its arguments and throws rather than storing this combination.
        assertThrows(IllegalArgumentException.class, () -> store.save(1.0,
                LocalClientSettingsStore.CameraSettings.defaults(), 100, 100, 500,
                LocalClientSettingsStore.PlayerPreviewTurnSettings.defaults(),
                LocalClientSettingsStore.EmoteActionbarSettings.defaults(),
                LocalClientSettingsStore.SybevexVisibilitySettings.defaults(),
                LocalClientSettingsStore.EmotePerspective.THIRD, true, 3, 4, 4, true, true, 318, 512));
        // The multiplier step after 16 goes back to 1.
        assertEquals(1, LocalClientSettingsStore.nextEmoteWarpingMultiplier(16));
    }

    @Test
    void serverEmoteWheelPreferencesRoundTripAndRecovery() throws Exception {
        ServerEmoteWheelPreferenceStore store = new ServerEmoteWheelPreferenceStore(game);
        // A store with no file yet reports revision -1.
        assertEquals(-1L, store.load().equipmentRevision());
        store.assign(2, "AAAAAAAAAAAA", 5);
        store.assign(0, "BBBBBBBBBBBB", 6);
        // Assigning the same id to slot 4 removes it from slot 2, so each id holds at most one
        // slot.
        ServerEmoteWheelPreferenceStore.Snapshot moved = store.assign(4, "AAAAAAAAAAAA", 7);
        assertEquals(Map.of(0, "BBBBBBBBBBBB", 4, "AAAAAAAAAAAA"), moved.assignments());
        assertEquals(moved, new ServerEmoteWheelPreferenceStore(game).load());
        // replace throws on slot 7, even though assign accepted slots 0, 2 and 4.
        assertThrows(IllegalArgumentException.class, () -> store.replace(Map.of(7, "CCCCCCCCCCCC"), 8));

        // A JSON array at the top level loads as an empty snapshot marked INVALID_STATE.
        Files.writeString(game.resolve("config/sybevex/server_emote_wheel.json"), "[]");
        assertEquals(ServerEmoteWheelPreferenceStore.Snapshot.empty(ServerEmoteWheelPreferenceStore.Recovery.INVALID_STATE),
                store.load());
    }

    @Test
    void favoritesAndOutfitsRoundTripAndRecovery() throws Exception {
        UUID profile = UUID.randomUUID();
        LocalWardrobeFavoritesStore favorites = new LocalWardrobeFavoritesStore(game, profile);
        favorites.toggle("hat");
        favorites.toggle("cape");
        // The second toggle of hat removes it again, leaving only cape.
        favorites.toggle("hat");
        LocalWardrobeFavoritesStore.Snapshot loaded = new LocalWardrobeFavoritesStore(game, profile).load();
        assertTrue(loaded.contains("cape"));
        assertFalse(loaded.contains("hat") || loaded.recovered());
        // Another random profile reads its own file, so it sees none of these favorites.
        assertFalse(new LocalWardrobeFavoritesStore(game, UUID.randomUUID()).load().contains("cape"));

        LocalSavedOutfitStore outfits = new LocalSavedOutfitStore(game, profile);
        LocalSavedOutfitStore.Outfit first = outfits.saveNew("Outfit 1", "skin-1", Map.of("hat", "red")).outfits().getFirst();
        outfits.saveNew("Outfit 2", Map.of("cape", "default"));
        // The same skin and selections under a new name count as a duplicate, so duplicates are
        // judged by content, not by name.
        assertThrows(LocalSavedOutfitStore.DuplicateOutfitException.class,
                () -> outfits.saveNew("Again", "skin-1", Map.of("hat", "red")));
        outfits.rename(first.id(), "Red hat");
        // Deleting an unknown id leaves the list as it was, and the new store shows that the
        // rename and the order persisted.
        LocalSavedOutfitStore.Snapshot reloaded = new LocalSavedOutfitStore(game, profile).delete("missing");
        assertEquals(List.of("Red hat", "Outfit 2"), reloaded.outfits().stream().map(LocalSavedOutfitStore.Outfit::name).toList());
        // The second outfit was saved without a skin, so its skinId is null.
        assertEquals(null, reloaded.outfits().get(1).skinId());

        Path favoritesFile = game.resolve("config/sybevex/favorites/" + profile + ".json");
        Path outfitsFile = game.resolve("config/sybevex/outfits/" + profile + ".json");
        // A number in cosmeticIds and a blank outfit name each make a file invalid. load then
        // returns empty data flagged as recovered.
        Files.writeString(favoritesFile, "{\"cosmeticIds\":[1]}");
        Files.writeString(outfitsFile, "{\"outfits\":[{\"id\":\"x\",\"name\":\" \",\"selections\":{}}]}");
        assertTrue(favorites.load().recovered() && favorites.load().cosmeticIds().isEmpty());
        assertTrue(outfits.load().recovered() && outfits.load().outfits().isEmpty());
    }

    @Test
    void backgroundScenesRoundTrip() throws Exception {
        Path file = game.resolve("config/sybevex/sybevex_background_scenes.properties");
        LocalBackgroundSceneStore store = new LocalBackgroundSceneStore(file);
        Path scene = game.resolve("scenes/Beach Scene.bbmodel");
        store.save(LocalBackgroundSceneStore.Page.WARDROBE, scene);
        assertEquals(Optional.of(scene), new LocalBackgroundSceneStore(file).load(LocalBackgroundSceneStore.Page.WARDROBE));
        // Only WARDROBE was saved, so the page after it has no scene.
        assertEquals(Optional.empty(), store.load(LocalBackgroundSceneStore.Page.WARDROBE.next()));
        store.clear(LocalBackgroundSceneStore.Page.WARDROBE);
        // clear drops the page's entry, so load gives empty again.
        assertEquals(Optional.empty(), store.load(LocalBackgroundSceneStore.Page.WARDROBE));
    }
}
