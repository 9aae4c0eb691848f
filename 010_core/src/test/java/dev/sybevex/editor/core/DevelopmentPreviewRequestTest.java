/*
 * Checks that the development preview request in the dev directory is read only when it names a
 * package in the cosmetics directory whose SHA-256 matches its bytes. The first test builds the
 * layout, writes a package and a matching request, then reads the request back and imports the
 * package it names. The second test shows that a stale hash and a non-package extension both raise
 * EditorImportException.
 */
package dev.sybevex.editor.core;

import dev.sybevex.asset.ContentHash;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DevelopmentPreviewRequestTest {
    @TempDir
    Path gameDirectory;

    @Test
    void readsCreatorRequestForASybevexPackage() throws Exception {
        // Before ensure creates the layout there is no request file, so read gives an empty
        // Optional rather than failing.
        assertEquals(Optional.empty(), DevelopmentPreviewRequest.read(gameDirectory));
        LocalDevContentDirectories.Layout layout = LocalDevContentDirectories.ensure(gameDirectory);
        byte[] bytes = EditorTestFiles.cosmeticPackage();
        Files.write(layout.cosmetics().resolve("test-hat.sybevex"), bytes);
        writeRequest(layout, "test-hat.sybevex", ContentHash.sha256(bytes).hex());

        DevelopmentPreviewRequest request = DevelopmentPreviewRequest.read(gameDirectory).orElseThrow();

        assertEquals("accessory", request.assetKind());
        // The expected path is resolved with toRealPath, so read hands back the real path of the
        // named file.
        assertEquals(layout.cosmetics().resolve("test-hat.sybevex").toRealPath(), request.packagePath());
        assertEquals("sybevex:test/hat",
                new BbModelImporter().importFile(request.packagePath()).metadata().projectId());
    }

    @Test
    void rejectsChangedPackagesAndOtherExtensions() throws Exception {
        LocalDevContentDirectories.Layout layout = LocalDevContentDirectories.ensure(gameDirectory);
        Files.write(layout.cosmetics().resolve("test-hat.sybevex"), EditorTestFiles.cosmeticPackage());
        writeRequest(layout, "test-hat.sybevex", ContentHash.sha256(new byte[] {1}).hex());
        // The request carries the hash of a single byte 1, not of the package, so read must refuse
        // it.
        assertThrows(EditorImportException.class, () -> DevelopmentPreviewRequest.read(gameDirectory));

        // Here the file bytes and the hash agree, so only the .bbmodel extension can cause the
        // rejection.
        Files.write(layout.cosmetics().resolve("test-hat.bbmodel"), new byte[] {1});
        writeRequest(layout, "test-hat.bbmodel", ContentHash.sha256(new byte[] {1}).hex());
        assertThrows(EditorImportException.class, () -> DevelopmentPreviewRequest.read(gameDirectory));
    }

    /**
     * Uses the class's own SCHEMA constant, so the request keeps matching whatever version read
     * expects.
     */
    private static void writeRequest(LocalDevContentDirectories.Layout layout, String fileName, String sha256)
            throws Exception {
        EditorTestFiles.write(layout.dev().resolve(DevelopmentPreviewRequest.FILE_NAME), Map.of(
                "schemaVersion", DevelopmentPreviewRequest.SCHEMA, "assetKind", "accessory",
                "fileName", fileName, "packageSha256", sha256, "requestedAtEpochMillis", 1_700_000_000_000L));
    }
}
