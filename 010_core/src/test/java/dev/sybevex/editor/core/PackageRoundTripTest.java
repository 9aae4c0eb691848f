/*
 * Tests the .sybevex package path from start to end. A .bbmodel emote draft is converted into a
 * package, and that package is read back by the emote reader (from a path and from raw bytes), by
 * the canonical check and by the emote importer; each must agree with what the converter reported.
 * Cosmetic packages are read in canonical form and in a plain form built with
 * SybevexContainer.frame, and only the canonical one may become a core package. A v3 .bbmodel with
 * a null top-level field must still parse, and a package damaged by one byte (flipped, appended or
 * cut) must be rejected.
 */
package dev.sybevex.editor.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PackageRoundTripTest {
    /**
     * JUnit injects a fresh temporary directory for each test and removes it afterwards, so drafts
     * and output packages never collide between tests.
     */
    @TempDir
    Path directory;

    @Test
    void convertsEmoteDraftToPackageThatTheReadersReadBack() throws Exception {
        // The expected output name Wave.sybevex below matches this draft's base name.
        Path draft = EditorTestFiles.write(directory.resolve("Wave.bbmodel"), EditorTestFiles.emoteDraft());
        Path output = Files.createDirectory(directory.resolve("emotes"));

        BbModelEmoteConverter.ConversionResult result = new BbModelEmoteConverter().convertToDirectory(draft, output);

        // Both paths go through toRealPath so that a symbolic link in the temporary directory's
        // path cannot make equal files compare unequal; toRealPath also throws if the package file
        // was never written.
        assertEquals(output.resolve("Wave.sybevex").toRealPath(), result.packageFile().toRealPath());
        EmotePackageReader.PackageData read = new EmotePackageReader().readPackage(result.packageFile());
        // The reader recomputes the manifest and hash from the file, so these checks show that
        // writer and reader agree on the format and not only that a file exists.
        assertEquals(result.manifest(), read.manifest());
        assertEquals(result.packageHash(), read.packageHash());
        byte[] bytes = Files.readAllBytes(result.packageFile());
        // The byte-array overload takes a display name where the path would be, and it must give
        // the same manifest as the read from the file.
        assertEquals(read.manifest(), new EmotePackageReader().readPackage(bytes, "Wave.sybevex").manifest());
        assertTrue(CanonicalSybevexImporter.isCanonical(result.packageFile()));
        ImportedEmote imported = new BbModelEmoteImporter().importFile(result.packageFile());
        assertEquals("sybevex:test/wave", imported.projectId());
        // The emote draft from EditorTestFiles is expected to import with a 1000 ms duration.
        assertEquals(1000L, imported.durationMillis());
        // Converting the same draft again reuses the byte-identical package.
        assertEquals(result.packageFile(), new BbModelEmoteConverter().convertToDirectory(draft, output).packageFile());
    }

    @Test
    void readsCosmeticPackagesInCanonicalAndPlainForm() throws Exception {
        Path canonical = Files.write(directory.resolve("hat.sybevex"), EditorTestFiles.cosmeticPackage());
        // The plain package frames the same manifest and model JSON as the canonical one, so every
        // check in the loop below must pass for both and only isCanonical tells them apart.
        Path plain = Files.write(directory.resolve("plain.sybevex"), SybevexContainer.frame(
                JsonText.encode(EditorTestFiles.cosmeticManifest(), false),
                JsonText.encode(EditorTestFiles.cosmeticModel(), false)));

        assertTrue(CanonicalSybevexImporter.isCanonical(canonical));
        assertFalse(CanonicalSybevexImporter.isCanonical(plain));
        for (Path file : List.of(canonical, plain)) {
            ImportedCosmetic cosmetic = new BbModelImporter().importFile(file);
            assertEquals("sybevex:test/hat", cosmetic.definition().id().toString());
            assertEquals("Tester", cosmetic.metadata().creatorName());
            assertEquals(2, cosmetic.animationOptions().size());
        }
        // The core id is built from the passed code in lower case, so AB12cd34EF56 gives
        // core:ab12cd34ef56, and the display name is the one passed in.
        ImportedCosmetic core = new BbModelImporter().importCorePackage(canonical, "AB12cd34EF56", "Core Hat");
        assertEquals("core:ab12cd34ef56", core.definition().id().toString());
        assertEquals("Core Hat", core.displayName());
        // Only a canonical package may become a core package, so the plain one is refused even
        // with a valid lower-case code.
        assertThrows(EditorImportException.class,
                () -> new BbModelImporter().importCorePackage(plain, "ab12cd34ef56", "Core Hat"));
    }

    @Test
    void readsV3PackageWithNullTopLevelField() throws Exception {
        // A text block whose top-level model_identifier is JSON null, next to a complete v3
        // sybevex section.
        Path file = Files.writeString(directory.resolve("cape.bbmodel"), """
                {"meta":{"format_version":"5.0","model_format":"sybevex_cosmetic"},"name":"Cape",
                "sybevex_project_kind":"cape","model_identifier":null,"resolution":{},"elements":[],
                "groups":[],"outliner":[],"textures":[],"animations":[],"sybevex":{
                "schemaVersion":"sybevex.package.v3","formatVersion":3,"kind":"cape",
                "coordinateProfile":"sybevex.blockbench.v3","unitsPerBlock":16,"category":"cape",
                "projectId":"sybevex:test/cape","sourceRevision":1,"compatibility":{},
                "nodeBindings":{},"animationBindings":{},"resourceReferences":[],
                "effectLocatorBindings":{},"timelineCues":[],"previewCamera":{},"budgets":{}}}""");

        SybevexV3Bbmodel.PackageData read = SybevexV3Bbmodel.read(file, null);

        assertEquals("cape", read.category());
        // The null field must stay in the root map and not be dropped, so the check uses
        // containsKey; get would return null in both cases.
        assertTrue(read.root().containsKey("model_identifier"));
    }

    @Test
    void rejectsDamagedPackages() throws Exception {
        Path draft = EditorTestFiles.write(directory.resolve("Wave.bbmodel"), EditorTestFiles.emoteDraft());
        // The package gets its own out folder, separate from the draft.
        Path packageFile = new BbModelEmoteConverter()
                .convertToDirectory(draft, Files.createDirectory(directory.resolve("out"))).packageFile();
        byte[] bytes = Files.readAllBytes(packageFile);
        EmotePackageReader reader = new EmotePackageReader();

        byte[] changedPayload = bytes.clone();
        // Flipping the lowest bit of the second-to-last byte keeps the length the same, so the
        // reader has to notice changed content and not only a changed size.
        changedPayload[changedPayload.length - 2] ^= 1;
        assertThrows(EditorImportException.class, () -> reader.readPackage(changedPayload, "Wave.sybevex"));
        // copyOf with a larger length appends one zero byte.
        byte[] trailing = Arrays.copyOf(bytes, bytes.length + 1);
        assertThrows(EditorImportException.class, () -> reader.readPackage(trailing, "Wave.sybevex"));
        // copyOf with a smaller length drops the last byte.
        byte[] truncated = Arrays.copyOf(bytes, bytes.length - 1);
        assertThrows(EditorImportException.class, () -> reader.readPackage(truncated, "Wave.sybevex"));
        // Valid JSON that is not a framed package must fail as well.
        byte[] notPackage = "{\"json\":true}".getBytes();
        assertThrows(EditorImportException.class, () -> reader.readPackage(notPackage, "Wave.sybevex"));
    }
}
