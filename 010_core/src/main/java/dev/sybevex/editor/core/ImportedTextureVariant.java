/*
 * A named set of texture substitutions keyed by content hash, with optional preview colors.
 * resolve maps a base texture hash to its replacement or leaves it unchanged. The compact
 * constructor copies the map and list into unmodifiable ones.
 */
package dev.sybevex.editor.core;

import dev.sybevex.asset.ContentHash;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public record ImportedTextureVariant(
        String id,
        String displayName,
        Map<ContentHash, ContentHash> replacements,
        List<Integer> previewColors
) {
    public ImportedTextureVariant {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        replacements = Map.copyOf(replacements);
        previewColors = List.copyOf(previewColors);
    }

    public ImportedTextureVariant(String id, String displayName, Map<ContentHash, ContentHash> replacements) {
        this(id, displayName, replacements, List.of());
    }

    /**
     * Has no replacements, so resolve returns every hash unchanged.
     */
    public static ImportedTextureVariant defaultVariant() {
        return new ImportedTextureVariant("default", "Default", Map.of());
    }

    /** Returns the replacement for the given base texture, or the base texture itself when none is set. */
    public ContentHash resolve(ContentHash baseTexture) {
        Objects.requireNonNull(baseTexture, "baseTexture");
        return replacements.getOrDefault(baseTexture, baseTexture);
    }
}
