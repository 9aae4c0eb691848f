/*
 * Describes one node of a cosmetic: its id, where it hangs (another node or a player anchor), an
 * optional mesh and a local transform.
 */
package dev.sybevex.cosmetic.api;

import dev.sybevex.core.Identifier;
import dev.sybevex.core.Transform;

import java.util.Objects;

public final class CosmeticNode {
    private final Identifier id;
    private final Identifier parentId;
    private final Identifier anchorId;
    private final Identifier meshId;
    private final Transform localTransform;

    public CosmeticNode(
            Identifier id,
            Identifier parentId,
            Identifier anchorId,
            Identifier meshId,
            Transform localTransform
    ) {
        this.id = Objects.requireNonNull(id, "id");
        // Comparing the two null tests rejects both-null and both-set, so a node has exactly one
        // of parentId or anchorId, e.g. anchorId HEAD with parentId null.
        if ((parentId == null) == (anchorId == null)) {
            throw new IllegalArgumentException("A node needs exactly one parent or player anchor");
        }
        this.parentId = parentId;
        this.anchorId = anchorId;
        // meshId may be null, in which case the node carries no mesh.
        this.meshId = meshId;
        this.localTransform = Objects.requireNonNull(localTransform, "localTransform");
    }

    public Identifier id() {
        return id;
    }

    public Identifier parentId() {
        return parentId;
    }

    public Identifier anchorId() {
        return anchorId;
    }

    public Identifier meshId() {
        return meshId;
    }

    public Transform localTransform() {
        return localTransform;
    }
}
