/*
 * Copies two classpath fixtures into the cosmetics and emotes folders under a game directory,
 * after creating that folder layout. A fixture is written only when nothing occupies its
 * destination, and only after its resource matches the recorded length and SHA-256 hash. An
 * occupied destination must instead pass requireSafeFile.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.LocalDevContentDirectories;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/** Installs any missing bundled test fixtures into the local development content directories. */
public final class BundledTestContent {
    private static final List<Fixture> FIXTURES = List.of(
            new Fixture("bat-wings-head.sybevex", "cosmetics", "Bat Wings Head.sybevex", 376105,
                    "sha256:8c6c9b5518166649aafcf7be5c15fb91819df78ac4a098c35e5664b09d19424a"),
            new Fixture("BigBoyJump.sybevex", "emotes", "BigBoyJump.sybevex", 12655,
                    "sha256:54b4136ab1691f2b12c712f07025775212d2355beb40d83ee90efd67deacc952"));

    private BundledTestContent() {}

    public static void install(Path gameDirectory) throws IOException, EditorImportException {
        LocalDevContentDirectories.Layout layout = LocalDevContentDirectories.ensure(gameDirectory);
        for (Fixture fixture : FIXTURES) {
            // Only the key "cosmetics" selects the cosmetics folder; any other key, including
            // "emotes", goes to the emotes folder.
            Path parent = fixture.directory().equals("cosmetics")
                    ? layout.cosmetics()
                    : layout.emotes();
            install(parent, fixture);
        }
    }

    private static void install(Path directory, Fixture fixture) throws IOException {
        Path destination = directory.resolve(fixture.installedName());
        // NOFOLLOW_LINKS makes even a dangling symbolic link count as present, so requireSafeFile
        // rejects it rather than letting the write follow it. The contents of an existing file are
        // not rehashed.
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            requireSafeFile(directory, destination);
            return;
        }
        byte[] bytes = readVerified(fixture);
        try {
            // CREATE_NEW never replaces a file; if one appeared after the check above, the catch
            // validates it the same way.
            Files.write(destination, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (FileAlreadyExistsException race) {
            requireSafeFile(directory, destination);
        }
    }

    private static byte[] readVerified(Fixture fixture) throws IOException {
        String resource = "/assets/sybevex/test_content/" + fixture.resourceName();
        try (InputStream input = BundledTestContent.class.getResourceAsStream(resource)) {
            if (input == null) {
                throw new FileNotFoundException("Missing bundled test fixture: " + resource);
            }
            // Reading one byte past the expected length detects an oversized resource: for the
            // 12655-byte fixture up to 12656 bytes are read, and any count other than 12655 fails
            // the check.
            byte[] bytes = input.readNBytes(fixture.byteLength() + 1);
            if (bytes.length != fixture.byteLength()
                    || !ContentHash.sha256(bytes).equals(ContentHash.parse(fixture.sha256()))) {
                throw new IOException("Bundled test fixture failed its integrity check: " + resource);
            }
            return bytes;
        }
    }

    /**
     * Fails for a link, a non-regular file, or a file whose real path's parent differs from the
     * given folder path.
     */
    private static void requireSafeFile(Path parent, Path file) throws IOException {
        if (Files.isSymbolicLink(file)
                || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || !parent.equals(file.toRealPath().getParent())) {
            throw new IOException("Bundled test fixture destination is unsafe: " + file.getFileName());
        }
    }

    private record Fixture(String resourceName, String directory, String installedName,
                           int byteLength, String sha256) {}
}
