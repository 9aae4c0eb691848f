/*
 * Pairs a cosmetic, node, mesh and material id with an AffineTransform as one immutable value, and
 * all five fields are required.
 */
package dev.sybevex.cosmetic.api;

import dev.sybevex.core.AffineTransform;
import dev.sybevex.core.Identifier;

import java.util.Objects;

public final class RenderCommand {
    private final Identifier cosmeticId;
    private final Identifier nodeId;
    private final Identifier meshId;
    private final Identifier materialId;
    private final AffineTransform affineTransform;

    public RenderCommand(
            Identifier cosmeticId,
            Identifier nodeId,
            Identifier meshId,
            Identifier materialId,
            AffineTransform affineTransform
    ) {
        this.cosmeticId = Objects.requireNonNull(cosmeticId, "cosmeticId");
        this.nodeId = Objects.requireNonNull(nodeId, "nodeId");
        // Unlike CosmeticNode, where meshId may be null, here both meshId and materialId must be
        // present, so every command names a concrete mesh and material.
        this.meshId = Objects.requireNonNull(meshId, "meshId");
        this.materialId = Objects.requireNonNull(materialId, "materialId");
        // The transform is stored as given, without a copy.
        this.affineTransform = Objects.requireNonNull(affineTransform, "affineTransform");
    }

    public Identifier cosmeticId() {
        return cosmeticId;
    }

    public Identifier nodeId() {
        return nodeId;
    }

    public Identifier meshId() {
        return meshId;
    }

    public Identifier materialId() {
        return materialId;
    }

    public AffineTransform affineTransform() {
        return affineTransform;
    }
}
