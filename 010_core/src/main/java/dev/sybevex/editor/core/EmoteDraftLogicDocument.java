/*
 * Holds a loaded emote draft; the constructor only rejects nulls and keeps the maps as given,
 * without copying them.
 */
package dev.sybevex.editor.core;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

/** One loaded emote draft: its file, its whole JSON root, and the root's {@code sybevex} object. */
public record EmoteDraftLogicDocument(Path source, Map<String, Object> root, Map<String, Object> metadata) {
    public EmoteDraftLogicDocument {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(root, "root");
        Objects.requireNonNull(metadata, "metadata");
    }
}
