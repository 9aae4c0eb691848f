/*
 * Gathers the file handling the local stores share: readIfPresent() fetches raw bytes, readJson()
 * turns them into plain maps and lists under a size cap, and writeJson() encodes a value and hands
 * it to JsonText for an atomic replace. Stores pair readIfPresent() with readJson() when loading,
 * and call writeJson() once they have built their whole new state.
 */
package dev.sybevex.editor.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

/**
 * File helpers shared by the local stores: bounded JSON reads, and JSON writes that replace the
 * file atomically through JsonText.
 */
final class LocalStoreFiles {
    /** Local state files are small; anything larger is treated as damaged. */
    static final long MAXIMUM_STATE_BYTES = 4L * 1024L * 1024L;

    private LocalStoreFiles() {
    }

    /** The file's bytes, or null when it does not exist. */
    static byte[] readIfPresent(Path file) throws IOException {
        try {
            // Only a missing file becomes null; other read errors propagate as IOException.
            return Files.readAllBytes(file);
        } catch (NoSuchFileException missing) {
            return null;
        }
    }

    /** Parses JSON bytes into maps, lists, strings, numbers and booleans; bad JSON is an import error. */
    static Object readJson(byte[] bytes) throws EditorImportException {
        // The cap is 4 MiB, i.e. 4,194,304 bytes; a file one byte longer is rejected before
        // parsing.
        if (bytes.length > MAXIMUM_STATE_BYTES) {
            throw new EditorImportException("The local state file is too large");
        }
        try (InputStream input = new ByteArrayInputStream(bytes)) {
            return new BoundedJsonReader(ImportLimits.conservativeDefaults()).read(input);
        } catch (IOException | RuntimeException invalid) {
            // Wrapping parser failures lets the stores catch one EditorImportException for any
            // damaged file.
            throw new EditorImportException("The local state file is not valid JSON", invalid);
        }
    }

    static void writeJson(Path file, Object value) throws IOException {
        JsonText.writeAtomically(file, JsonText.encode(value, false));
    }
}
