package dev.sybevex.editor.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CosmeticImportTest {
    @TempDir
    Path directory;

    @Test
    void importsBbmodelGeometryTexturesAndAnimationOptions() throws Exception {
        Path file = EditorTestFiles.write(directory.resolve("Test Hat.bbmodel"), EditorTestFiles.cosmeticModel());

        ImportedCosmetic cosmetic = new BbModelImporter().importFile(file);

        assertEquals("Test Hat", cosmetic.displayName());
        assertEquals(1, cosmetic.textures().size());
        assertEquals(2, cosmetic.animationOptions().size());
        assertTrue(cosmetic.animationOptions().get(0).isStatic());
        assertEquals("spin", cosmetic.animationOptions().get(1).displayName());
        PreviewGeometry geometry = new CosmeticPreviewPlanner().plan(cosmetic);
        assertEquals(12, geometry.triangles().size());
        assertEquals(0.25, geometry.bounds().width(), 1e-9);
    }
}
