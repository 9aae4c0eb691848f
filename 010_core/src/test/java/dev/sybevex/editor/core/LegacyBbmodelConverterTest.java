/*
 * Follows a plain .bbmodel through LegacyBbmodelConverter into a .sybevex package, then through
 * import, the local catalogue scan and the equipped store. The equipped store persists under
 * config/sybevex and tolerates a damaged file. The second test shows that bad metadata leaves the
 * output directory empty.
 */
package dev.sybevex.editor.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LegacyBbmodelConverterTest {
    @TempDir
    Path game;

    /**
     * Builds metadata that is valid except for the project id, which each test chooses.
     */
    static LegacyBbmodelConverter.MetadataInput metadata(String projectId) {
        return new LegacyBbmodelConverter.MetadataInput(projectId, "Test Hat", "Creator", "A hat",
                List.of("hat"), List.of("sybevex:slot/head"), CosmeticModelVariant.UNIVERSAL,
                CosmeticPreviewCamera.DEFAULT);
    }

    @Test
    void convertedPackageImportsListsAndEquips() throws Exception {
        Path source = EditorTestFiles.write(game.resolve("Test Hat.bbmodel"), EditorTestFiles.cosmeticModel());
        Path cosmetics = new LocalCosmeticCatalogue().ensureCosmeticsDirectory(game);

        Path converted = new LegacyBbmodelConverter()
                .convertToDirectory(source, cosmetics, metadata("creator:test_hat")).packageFile();

        // The package takes the source's base name, here Test Hat, with the .sybevex extension.
        assertEquals(cosmetics.resolve("Test Hat.sybevex"), converted);
        ImportedCosmetic imported = new BbModelImporter().importFile(converted);
        assertEquals("creator:test_hat", imported.metadata().projectId());
        assertEquals("cosmetic_animated", imported.metadata().template());
        // The import reports two animation options for a model that holds one animation.
        assertEquals(2, imported.animationOptions().size());
        // The same model converted again reuses the byte-identical package.
        assertEquals(converted, new LegacyBbmodelConverter()
                .convertToDirectory(source, cosmetics, metadata("creator:test_hat")).packageFile());

        // A three-byte file is not a valid package, yet the scan still lists it, flagged as having
        // invalid metadata.
        Files.write(cosmetics.resolve("Broken.sybevex"), new byte[] {1, 2, 3});
        List<LocalCosmeticCatalogue.Entry> entries = new LocalCosmeticCatalogue().scanPackages(game);
        assertEquals(List.of("Broken.sybevex", "Test Hat.sybevex"),
                entries.stream().map(LocalCosmeticCatalogue.Entry::fileName).toList());
        assertTrue(!entries.get(0).validMetadata() && entries.get(1).validMetadata());

        LocalEquippedCosmeticStore store = new LocalEquippedCosmeticStore(game);
        // The broken entry cannot be equipped. The valid one is stored and read back by a new
        // store.
        assertThrows(EditorImportException.class, () -> store.equip(entries.get(0), "default"));
        store.equip(entries.get(1), "default");
        List<LocalEquippedCosmeticStore.EquippedCosmetic> equipped =
                new LocalEquippedCosmeticStore(game).load().equippedCosmetics();
        assertEquals(List.of(converted), equipped.stream().map(LocalEquippedCosmeticStore.EquippedCosmetic::source).toList());
        assertEquals("accessory", equipped.getFirst().cosmeticType());

        // An equipped field holding a number makes load return an empty list rather than throw.
        Files.writeString(game.resolve("config/sybevex/equipped_cosmetics.json"), "{\"equipped\":3}");
        assertTrue(store.load().equippedCosmetics().isEmpty());
    }

    @Test
    void rejectedMetadataPublishesNothing() throws Exception {
        Path source = EditorTestFiles.write(game.resolve("Hat.bbmodel"), EditorTestFiles.cosmeticModel());
        Path out = Files.createDirectory(game.resolve("out"));
        // The id "Not An Id" fails validation, and nothing is written to out before the failure.
        assertThrows(EditorImportException.class,
                () -> new LegacyBbmodelConverter().convertToDirectory(source, out, metadata("Not An Id")));
        try (var files = Files.list(out)) {
            assertEquals(0, files.count());
        }
    }
}
