/*
 * Immutable key for one preview node in one scene at a given generation, which UiRenderBackend's
 * prepare, render, pause and release calls receive. Equality and hashing cover all three fields,
 * so the same node and scene at a newer generation is a separate key.
 */
package dev.sybevex.ui.spi;

import dev.sybevex.core.Identifier;

import java.util.Objects;

/** Generation-bearing resource key for one preview node. */
public final class PreviewTicket {
    private final Identifier nodeId;
    private final Identifier sceneId;
    private final long generation;

    public PreviewTicket(final Identifier nodeId, final Identifier sceneId, final long generation) {
        this.nodeId = Objects.requireNonNull(nodeId, "nodeId");
        this.sceneId = Objects.requireNonNull(sceneId, "sceneId");
        // Zero and negative generations are rejected, so every ticket's generation is at least 1.
        if (generation <= 0L) throw new IllegalArgumentException("Preview generation must be positive");
        this.generation = generation;
    }

    public Identifier nodeId() { return nodeId; }
    public Identifier sceneId() { return sceneId; }
    public long generation() { return generation; }

    @Override public boolean equals(final Object other) {
        if (!(other instanceof PreviewTicket)) return false;
        final PreviewTicket that = (PreviewTicket) other;
        return generation == that.generation && nodeId.equals(that.nodeId) && sceneId.equals(that.sceneId);
    }

    @Override public int hashCode() {
        int result = nodeId.hashCode();
        result = 31 * result + sceneId.hashCode();
        // Folds the 64-bit generation into 32 bits by XORing its high and low halves, as
        // Long.hashCode does.
        return 31 * result + (int) (generation ^ (generation >>> 32));
    }

    /**
     * A node n in scene s at generation 3 prints as n@3[s].
     */
    @Override public String toString() { return nodeId + "@" + generation + "[" + sceneId + "]"; }
}
