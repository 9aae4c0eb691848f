/*
 * Imports the emote draft as a wheel package, assigns it to slot 3 and checks that a fresh store
 * reloads eight slots with that package hash kept. After the package is overwritten with one byte,
 * load frees the slot and reports it as recovered. A slot key outside the wheel marks the whole
 * state invalid.
 */
package dev.sybevex.editor.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalEmoteWheelStoreTest {
    @TempDir
    Path game;

    @Test
    void assignedPackageSurvivesReloadAndAChangedPackageIsRecovered() throws Exception {
        Path draft = EditorTestFiles.write(game.resolve("Wave.bbmodel"), EditorTestFiles.emoteDraft());
        LocalEmoteWheelStore store = new LocalEmoteWheelStore(game);
        LocalEmoteWheelStore.Candidate imported = store.importBbmodel(draft);
        assertEquals(List.of(imported.fileName()),
                store.scan().candidates().stream().map(LocalEmoteWheelStore.Candidate::fileName).toList());
        assertTrue(imported.gameplayCompatible());

        store.assign(3, imported);
        LocalEmoteWheelStore.Snapshot loaded = new LocalEmoteWheelStore(game).load();
        assertEquals(8, loaded.slots().size());
        assertEquals(imported.packageHash(), loaded.slot(3).assignment().orElseThrow().packageHash());
        assertEquals(List.of(), loaded.recoveredSlots());

        Files.write(imported.source(), new byte[] {0});
        LocalEmoteWheelStore.Snapshot recovered = new LocalEmoteWheelStore(game).load();
        assertFalse(recovered.slot(3).assigned());
        assertEquals(List.of(3), recovered.recoveredSlots());
        // The overwritten package no longer scans as a candidate and shows up as one warning.
        assertEquals(1, store.scan().warnings().size());

        // Key 9 lies beyond the eight slots, so load reports INVALID_STATE.
        Files.writeString(game.resolve("config/sybevex/emote_wheel.json"), "{\"slots\":{\"9\":{}}}");
        assertEquals(LocalEmoteWheelStore.StateRecovery.INVALID_STATE, store.load().stateRecovery());
    }
}
