package dev.sybevex.ui.api;

import dev.sybevex.core.Identifier;

/**
 * Type-erased creator-document operations used by the editor model.
 *
 * @param <T> Creator-owned document type
 */
public interface UiEditorDocumentAdapter<T> {
    /**
     * Returns a validated snapshot {@code document}.
     *
     * @param document document to validate
     * @return validated snapshot
     */
    T validatedSnapshot(T document);

    /**
     * Returns a semantic projection {@code document}.
     *
     * @param document validated document
     * @param rootId root screen identifier
     * @return editor projection
     */
    UiEditorNode projectTree(T document, Identifier rootId);

    /**
     * Returns a normalized rectangle {@code document} at {@code path}.
     *
     * @param document validated document
     * @param path component path
     * @return normalized rectangle
     */
    UiRect normalizedRectangle(T document, UiEditorPath path);
}
