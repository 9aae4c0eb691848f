/*
 * Checks that the layout JSON files shipped in the editor module parse to exactly the in-code
 * defaults, and that an edited wardrobe layout comes back unchanged after a write and a read. It
 * also checks that any rejected value makes the whole file fail with EditorImportException, while
 * a file holding only some values keeps the defaults for the rest.
 */
package dev.sybevex.editor.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class WardrobeUiLayoutStoreTest {
    @TempDir
    Path directory;

    /** A layout the mod ships, found from the working directory up to the project root. */
    private static Path bundled(String name) {
        // The search walks up from the working directory, so the resource is found whether tests
        // run from the module folder or from the project root; the loop ends when getParent
        // returns null at the file system root.
        for (Path folder = Path.of("").toAbsolutePath(); folder != null; folder = folder.getParent()) {
            Path candidate = folder.resolve("008_editor/src/main/resources/assets/sybevex/ui/" + name);
            if (Files.isRegularFile(candidate)) return candidate;
        }
        throw new IllegalStateException("The bundled layout " + name + " was not found");
    }

    @Test
    void bundledDefaultsLoadAndEditsRoundTrip() throws Exception {
        WardrobeUiLayoutStore.Layout bundled = WardrobeUiLayoutStore.read(bundled("wardrobe-ui-layout3.json"));
        // The bundled files must equal the defaults exactly, so changing one without the other
        // fails here.
        assertEquals(WardrobeUiLayoutStore.Layout.defaults(), bundled);
        assertEquals(SettingsUiLayoutStore.Layout.redesignedDefaults(),
                SettingsUiLayoutStore.read(bundled("settings_ui.json")));

        // The edit moves the catalogue left by 1, halves its opacity and steps the sale display
        // mode, so the written file differs from the defaults; the last assertion expects x to end
        // at 0.0.
        WardrobeUiLayoutStore.Layout edited = bundled
                .withRect("catalogue", bundled.rect("catalogue").moveBy(-1.0, 0.0).withOpacity(0.5))
                .withSaleDisplayMode(bundled.saleDisplayMode().next());
        Path file = directory.resolve("wardrobe-ui-layout.json");
        WardrobeUiLayoutStore.write(file, edited);
        assertEquals(edited, WardrobeUiLayoutStore.read(file));
        assertEquals(0.0, edited.rect("catalogue").x());
    }

    @Test
    void valuesALayoutRecordRejectsMakeTheFileInvalid() throws Exception {
        Path file = directory.resolve("layout.json");
        // Each string breaks one rule: an opacity of 2, an empty sidebar rectangle, a
        // widthFraction of 0.9, an unknown priceDisplayMode name, and a fractional visibleMillis.
        for (String invalid : new String[] {
                "{\"rects\":{\"catalogue\":{\"opacity\":2}}}",
                "{\"rects\":{\"sidebar\":{}}}",
                "{\"cardLayout\":{\"widthFraction\":0.9}}",
                "{\"priceDisplayMode\":\"SIDEWAYS\"}",
                "{\"toast\":{\"visibleMillis\":1.5}}"}) {
            Files.writeString(file, invalid);
            // The input string is the assertion message, so a failure names the file content that
            // was wrongly accepted.
            assertThrows(EditorImportException.class, () -> WardrobeUiLayoutStore.read(file), invalid);
        }
        // A file holding only some values keeps the defaults for the rest.
        Files.writeString(file, "{\"radialEmoteWheel\":{\"segmentedPreset\":{\"radius\":0.25}}}");
        assertEquals(0.25, WardrobeUiLayoutStore.read(file).radialEmoteWheel().segmentedPreset().radius());
    }
}
