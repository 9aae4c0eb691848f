/*
 * Names a material by id, points at its texture through a ContentHash, and carries emissive and
 * translucent flags. The id and the texture must be non-null.
 */
package dev.sybevex.cosmetic.api;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.core.Identifier;

import java.util.Objects;

public final class MaterialDefinition {
    private final Identifier id;
    private final ContentHash texture;
    private final boolean emissive;
    private final boolean translucent;

    public MaterialDefinition(Identifier id, ContentHash texture, boolean emissive, boolean translucent) {
        // This id is the key that CosmeticDefinition indexes materials by, and it rejects repeats
        // of it.
        this.id = Objects.requireNonNull(id, "id");
        this.texture = Objects.requireNonNull(texture, "texture");
        this.emissive = emissive;
        this.translucent = translucent;
    }

    public Identifier id() {
        return id;
    }

    public ContentHash texture() {
        return texture;
    }

    public boolean emissive() {
        return emissive;
    }

    public boolean translucent() {
        return translucent;
    }
}
