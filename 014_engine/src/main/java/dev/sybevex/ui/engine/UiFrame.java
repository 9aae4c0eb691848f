/*
 * Holds one frame's viewport and a fixed copy of the laid-out entries in render order, and answers
 * pointer hit tests over them. Both hit tests walk entries from last to first, so the entry drawn
 * on top wins. They consider only visible entries and test the point against the entry's bounds
 * cut by its clip, returning null when nothing matches.
 */
package dev.sybevex.ui.engine;

import dev.sybevex.ui.api.UiNodeKind;
import dev.sybevex.ui.api.UiRect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Immutable, render-order layout snapshot for one screen frame. */
public final class UiFrame {
    private final UiRect viewport;
    private final List<UiLayoutEntry> entries;

    public UiFrame(UiRect viewport, List<UiLayoutEntry> entries) {
        this.viewport = Objects.requireNonNull(viewport, "viewport");
        // The list is copied before wrapping, so later changes to the caller's list do not reach
        // the frame.
        this.entries = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(entries, "entries")));
    }

    public static UiFrame empty(UiRect viewport) {
        return new UiFrame(viewport, Collections.emptyList());
    }

    public UiRect viewport() {
        return viewport;
    }

    public List<UiLayoutEntry> entries() {
        return entries;
    }

    public UiLayoutEntry scrollableAt(double x, double y) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            UiLayoutEntry entry = entries.get(i);
            UiNodeKind kind = entry.node().kind();
            if (entry.viewportState() != ViewportState.VISIBLE) {
                continue;
            }
            // Only scroll views and virtual lists qualify. A hit on a plain child inside one keeps
            // walking back to the enclosing scroller, which precedes its children in the list.
            if (kind == UiNodeKind.SCROLL_VIEW || kind == UiNodeKind.VIRTUAL_LIST) {
                UiRect hitBounds = entry.bounds().intersection(entry.clip());
                if (hitBounds.contains(x, y)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public UiLayoutEntry activatableAt(double x, double y) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            UiLayoutEntry entry = entries.get(i);
            // Entries without an action are skipped, so the search passes through them to an
            // actionable entry beneath.
            if (entry.viewportState() != ViewportState.VISIBLE || entry.node().action() == null) {
                continue;
            }
            if (entry.bounds().intersection(entry.clip()).contains(x, y)) {
                return entry;
            }
        }
        return null;
    }
}
