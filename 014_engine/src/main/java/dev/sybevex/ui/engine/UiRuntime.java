/*
 * Drives one UI frame at a time: the layout engine lays out the node tree against retained scroll
 * state, editor placements are applied, then each visible entry is drawn through the backend while
 * preview entries go to the preview manager. The placed frame is kept so later scroll and
 * activation input hit-tests against what was last drawn. Nothing renders or responds to input
 * until open is called, and close resets frames and scroll state.
 */
package dev.sybevex.ui.engine;

import dev.sybevex.core.Identifier;
import dev.sybevex.ui.api.UiEditorLayout;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiNodeKind;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiTheme;
import dev.sybevex.ui.spi.UiRenderBackend;

import java.util.Objects;

/** Layout -> scroll -> backend -> preview lifecycle orchestration. */
public final class UiRuntime {
    private final UiLayoutEngine layoutEngine;
    private final UiStateStore stateStore;
    private final PreviewLifecycleManager previews;
    private final UiRenderBackend backend;
    private final UiEditorLayoutEngine editorLayoutEngine = new UiEditorLayoutEngine();
    /**
     * Gates render, scrollAt, scrollTo and activateAt; only open sets it and close clears it.
     */
    private boolean active;
    /**
     * The frame returned by the last completed render; input before the first render finds it null
     * and returns false.
     */
    private UiFrame lastFrame;
    /** The last completed frame as laid out, before editor placements moved or restyled it. */
    private UiFrame sourceFrame;

    public UiRuntime(
            UiLayoutEngine layoutEngine,
            UiStateStore stateStore,
            PreviewLifecycleManager previews,
            UiRenderBackend backend) {
        this.layoutEngine = Objects.requireNonNull(layoutEngine, "layoutEngine");
        this.stateStore = Objects.requireNonNull(stateStore, "stateStore");
        this.previews = Objects.requireNonNull(previews, "previews");
        this.backend = Objects.requireNonNull(backend, "backend");
    }

    public void open() { active = true; }

    public UiFrame render(UiNode root, UiRect viewport, UiTheme theme, long nowMonotonicMillis) {
        // The empty layout leaves the laid-out frame as it is.
        return render(root, viewport, theme, nowMonotonicMillis, UiEditorLayout.EMPTY, viewport);
    }

    /**
     * Renders with editor placements: the laid-out frame is kept as sourceFrame, and the frame
     * drawn, hit-tested and returned is the one with editorLayout applied against screen.
     */
    public UiFrame render(UiNode root, UiRect viewport, UiTheme theme, long nowMonotonicMillis,
            UiEditorLayout editorLayout, UiRect screen) {
        Objects.requireNonNull(viewport, "viewport");
        Objects.requireNonNull(editorLayout, "editorLayout");
        Objects.requireNonNull(screen, "screen");
        if (nowMonotonicMillis < 0) throw new IllegalArgumentException("Monotonic time must be non-negative");
        // An inactive runtime returns an empty frame without touching layout, backend or previews,
        // and leaves both stored frames unchanged.
        if (!active) return UiFrame.empty(viewport);
        UiFrame source = layoutEngine.layout(root, viewport, stateStore);
        UiFrame frame = editorLayoutEngine.applyPlacements(source, editorLayout, screen,
                layoutEngine.previewPrefetchMargin());
        previews.beginFrame();
        // Placed frames report the screen as their viewport, so moved nodes are not cut to the
        // original viewport.
        backend.beginFrame(frame.viewport(), Objects.requireNonNull(theme, "theme"));
        // The finally pairs every backend.beginFrame with endFrame even when a draw or preview
        // call throws; the stored frames are then not replaced, so input still hits the previous
        // frame.
        try {
            for (UiLayoutEntry entry : frame.entries()) {
                if (entry.viewportState() == ViewportState.VISIBLE) {
                    // Blur is drawn before the surface so the surface lands over the blurred
                    // backdrop; a CIRCLE takes the place of the surface.
                    if (entry.node().kind() == UiNodeKind.BACKDROP_BLUR) {
                        backend.drawBackdropBlur(entry.node(), entry.bounds(), entry.clip(), theme);
                        backend.drawSurface(entry.node(), entry.bounds(), entry.clip(), theme);
                    } else if (entry.node().kind() == UiNodeKind.CIRCLE) {
                        backend.drawCircle(entry.node(), entry.bounds(), entry.clip(), theme);
                    } else {
                        backend.drawSurface(entry.node(), entry.bounds(), entry.clip(), theme);
                    }
                    // Content is drawn after the shape so it sits on top; a BUTTON gets both its
                    // surface and its text.
                    if (entry.node().kind() == UiNodeKind.TEXT || entry.node().kind() == UiNodeKind.BUTTON) {
                        backend.drawText(entry.node(), entry.bounds(), entry.clip(), theme);
                    } else if (entry.node().kind() == UiNodeKind.IMAGE) {
                        backend.drawImage(entry.node(), entry.bounds(), entry.clip(), theme);
                    }
                }
                // This sits outside the VISIBLE check, so preview entries in every viewport state
                // reach the manager.
                if (entry.node().kind() == UiNodeKind.PREVIEW_3D) previews.visit(entry, backend, nowMonotonicMillis);
            }
            previews.endFrame(backend, nowMonotonicMillis);
        } finally {
            backend.endFrame();
        }
        sourceFrame = source;
        lastFrame = frame;
        return frame;
    }

    public UiFrame sourceFrame() {
        return sourceFrame;
    }

    public boolean scrollAt(double x, double y, double delta) {
        if (!active || lastFrame == null) return false;
        UiLayoutEntry entry = lastFrame.scrollableAt(x, y);
        // The wheel delta is scaled per node, e.g. delta 2 with multiplier 3 calls scrollBy(6);
        // the result is false when no scrollable entry is under the point.
        return entry != null && stateStore.scroll(entry.node().id()).scrollBy(delta * entry.node().scrollSpec().wheelMultiplier());
    }

    public boolean scrollTo(Identifier nodeId, double offset, boolean smooth) {
        Objects.requireNonNull(nodeId, "nodeId");
        // Needs no frame and creates a controller for an unseen id; when inactive the && stops
        // before the store is touched.
        return active && stateStore.scroll(nodeId).scrollTo(offset, smooth);
    }

    public boolean activateAt(double x, double y) {
        if (!active || lastFrame == null) return false;
        UiLayoutEntry entry = lastFrame.activatableAt(x, y);
        if (entry == null) return false;
        // The action runs on the caller's thread before true is returned, and anything it throws
        // propagates.
        entry.node().action().invoke();
        return true;
    }

    public boolean advanceScrollAnimations(long elapsedMillis) {
        boolean changed = false;
        // The non-short-circuit |= advances every controller even after one reports a change; this
        // runs whether or not the runtime is active.
        for (ScrollController controller : stateStore.scrollControllers()) changed |= controller.advance(elapsedMillis);
        return changed;
    }

    public void close() {
        try {
            // Previews are closed only while active, and the finally resets state even if that
            // close throws.
            if (active) previews.close(backend);
        } finally {
            active = false;
            lastFrame = null;
            sourceFrame = null;
            stateStore.clear();
        }
    }

    public boolean active() { return active; }
}
