/*
 * Writes the emote draft fixture to a temporary Wave.bbmodel and imports it. It checks the project
 * id, the clip name and the single actor with a right-arm track, and that the draft's length of 1
 * becomes 1000 ms.
 */
package dev.sybevex.editor.core;

import dev.sybevex.cosmetic.api.CosmeticAnchors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmoteImportTest {
    @TempDir
    Path directory;

    @Test
    void importsEmoteDraft() throws Exception {
        Path file = EditorTestFiles.write(directory.resolve("Wave.bbmodel"), EditorTestFiles.emoteDraft());

        ImportedEmote emote = new BbModelEmoteImporter().importFile(file);

        assertEquals("sybevex:test/wave", emote.projectId());
        assertEquals("wave", emote.animationName());
        assertEquals(1000L, emote.durationMillis());
        assertEquals(1, emote.actors().size());
        // The draft's animator key right_arm comes back as the CosmeticAnchors.RIGHT_ARM track.
        assertTrue(emote.actors().get(0).boneTracks().containsKey(CosmeticAnchors.RIGHT_ARM));
    }
}
