/*
 * One triangle, with the node id, material id and texture hash it came from; every component is
 * required.
 */
package dev.sybevex.editor.core;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.core.Identifier;

import java.util.Objects;

/** One planned triangle, with the node and material it came from and the texture it samples. */
public record PreviewTriangle(
        Identifier nodeId,
        Identifier materialId,
        ContentHash textureHash,
        PreviewVertex first,
        PreviewVertex second,
        PreviewVertex third
) {
    /**
     * A null component fails at construction, and the exception names that component.
     */
    public PreviewTriangle {
        Objects.requireNonNull(nodeId, "nodeId");
        Objects.requireNonNull(materialId, "materialId");
        Objects.requireNonNull(textureHash, "textureHash");
        Objects.requireNonNull(first, "first");
        Objects.requireNonNull(second, "second");
        Objects.requireNonNull(third, "third");
    }
}
