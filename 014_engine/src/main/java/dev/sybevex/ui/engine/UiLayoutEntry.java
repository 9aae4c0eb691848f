/*
 * Immutable record of one laid-out node: the node, its parent's id, its bounds, the clip in force
 * for it, and whether it is visible, near or outside that clip. The layout engine passes a null
 * parent id for the root entry.
 */
package dev.sybevex.ui.engine;

import dev.sybevex.core.Identifier;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;

import java.util.Objects;

/** A laid-out node in render order. */
public final class UiLayoutEntry {
    private final UiNode node;
    private final Identifier parentId;
    private final UiRect bounds;
    private final UiRect clip;
    private final ViewportState viewportState;

    public UiLayoutEntry(
            UiNode node, Identifier parentId, UiRect bounds, UiRect clip, ViewportState viewportState) {
        this.node = Objects.requireNonNull(node, "node");
        // The only field allowed to be null; every other constructor argument is checked.
        this.parentId = parentId;
        this.bounds = Objects.requireNonNull(bounds, "bounds");
        this.clip = Objects.requireNonNull(clip, "clip");
        this.viewportState = Objects.requireNonNull(viewportState, "viewportState");
    }

    public UiNode node() {
        return node;
    }

    public Identifier parentId() {
        return parentId;
    }

    public UiRect bounds() {
        return bounds;
    }

    public UiRect clip() {
        return clip;
    }

    public ViewportState viewportState() {
        return viewportState;
    }
}
