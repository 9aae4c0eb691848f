/*
 * Edits the logic stored in an emote draft file. load checks the path, parses the file under size
 * and JSON limits, and takes the root's sybevex object as metadata. saveAuthoredLogic copies the
 * document's maps, puts the encoded program under logic and writes the whole root back. A save
 * therefore needs a document from load or from an earlier save.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Loads an emote draft {@code .bbmodel} and writes authored logic back into its
 * {@code sybevex.logic}, leaving the rest of the document as it was.
 */
public final class EmoteDraftLogicStore {
    private final ImportLimits limits = ImportLimits.conservativeDefaults();
    private final EmoteLogicJsonCodec codec = new EmoteLogicJsonCodec();

    public EmoteDraftLogicDocument load(Path source) throws IOException, EditorImportException {
        // The path is made absolute and normalized before the checks, so the stored source has the
        // same form whatever path the caller passed.
        Path file = Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
        String name = file.getFileName() == null ? "" : file.getFileName().toString().toLowerCase(Locale.ROOT);
        // The extension check ignores case, so "Wave.BBMODEL" passes; symbolic links and
        // non-regular files are refused.
        if (!name.endsWith(".bbmodel") || Files.isSymbolicLink(file)
                || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new EditorImportException("Emote logic can be edited only in a regular .bbmodel draft");
        }
        Object root;
        try (InputStream raw = Files.newInputStream(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
             InputStream input = new SizeBoundedInputStream(raw, limits.maximumFileBytes())) {
            root = new BoundedJsonReader(limits).read(input);
        }
        return document(file, ClosedJson.object(root, "emote draft"));
    }

    /** Replaces the draft's logic with the encoded program and returns the document as saved. */
    public EmoteDraftLogicDocument saveAuthoredLogic(EmoteDraftLogicDocument document, EmoteLogicProgram program)
            throws IOException, EditorImportException {
        Objects.requireNonNull(document, "document");
        // The copies leave the input document unchanged. Putting an existing key into a
        // LinkedHashMap keeps its place, so logic and sybevex stay where they were in the file.
        LinkedHashMap<String, Object> metadata = new LinkedHashMap<>(document.metadata());
        metadata.put("logic", codec.encode(Objects.requireNonNull(program, "program")));
        LinkedHashMap<String, Object> root = new LinkedHashMap<>(document.root());
        root.put("sybevex", metadata);
        JsonText.writeAtomically(document.source(), JsonText.encode(root, false));
        // The returned document points at the new maps, while the document passed in still holds
        // the old logic.
        return document(document.source(), root);
    }

    private static EmoteDraftLogicDocument document(Path file, Map<String, Object> root)
            throws EditorImportException {
        // Both load and save build the document here, so its metadata is always taken from the
        // root's sybevex entry.
        return new EmoteDraftLogicDocument(file, root, ClosedJson.object(root.get("sybevex"), "Sybevex emote metadata"));
    }
}
