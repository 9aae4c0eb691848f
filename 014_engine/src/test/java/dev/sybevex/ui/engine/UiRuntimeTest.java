/*
 * Drives UiRuntime, which joins the layout engine, the state store, a preview lifecycle manager
 * and a render backend, through open, render, input and close. RecordingBackend replaces a real
 * renderer and logs each draw call by node id, so the tests can check what was drawn and in what
 * order, and can make a draw throw partway through a frame. The tests show that only nodes inside
 * their clip are drawn, and that activateAt and scrollAt hit-test against the last frame. Editor
 * placements move and restyle the drawn frame while sourceFrame keeps the plain layout, and a
 * runtime that is not open, or a failed render, leaves the last good frame in place for input.
 */
package dev.sybevex.ui.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sybevex.core.Identifier;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.PreviewScene;
import dev.sybevex.ui.api.ScrollAxis;
import dev.sybevex.ui.api.ScrollSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiEditorLayout;
import dev.sybevex.ui.api.UiEditorStyles;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.api.UiTheme;
import dev.sybevex.ui.api.UiThemes;
import dev.sybevex.ui.spi.PreviewTicket;
import dev.sybevex.ui.spi.UiHostCapabilities;
import dev.sybevex.ui.spi.UiRenderBackend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class UiRuntimeTest {
    private static final UiRect VIEWPORT = new UiRect(0, 0, 100, 100);
    private static final UiTheme THEME = UiThemes.developmentDark();

    /**
     * These are instance fields, and JUnit creates a new test instance for each method, so every
     * test starts with an empty call log and a runtime that is not open.
     */
    private final RecordingBackend backend = new RecordingBackend();
    private final UiRuntime runtime = new UiRuntime(new UiLayoutEngine(0), new UiStateStore(),
            new PreviewLifecycleManager(1000), backend);
    /**
     * A one-element array lets the button's lambda count clicks, since a lambda cannot assign to a
     * local or captured int.
     */
    private final int[] clicks = new int[1];

    private static Identifier id(String path) {
        return Identifier.of("test", path);
    }

    private static UiRect bounds(UiFrame frame, String path) {
        return frame.entries().stream().filter(e -> e.node().id().equals(id(path))).findFirst().orElseThrow()
                .bounds();
    }

    /** A button above a 50-high list of three 40-high rows scrolled 10 units per wheel step. */
    private UiNode tree() {
        // In the column the button takes y 0 to 20 and the list y 20 to 70, so unscrolled rows sit
        // at 20, 60 and 100; only 50 of their 120 units fit, which leaves 70 to scroll.
        return UiComponents.panel(id("root"), LayoutSpec.fill(LayoutDirection.COLUMN), UiStyle.none(),
                UiComponents.button(id("ok"), "OK", LayoutSpec.fixed(60, 20), UiStyle.none(), () -> clicks[0]++),
                UiComponents.scrollView(id("list"), LayoutSpec.fixed(100, 50), UiStyle.none(),
                        new ScrollSpec(ScrollAxis.VERTICAL, 10, 0),
                        UiComponents.panel(id("row0"), LayoutSpec.fixed(100, 40), UiStyle.none()),
                        UiComponents.panel(id("row1"), LayoutSpec.fixed(100, 40), UiStyle.none()),
                        UiComponents.panel(id("row2"), LayoutSpec.fixed(100, 40), UiStyle.none())));
    }

    @Test
    void rendersVisibleNodesThenHitTestsAndScrolls() {
        // open must come first: the last test shows that render on a runtime that is not open
        // draws nothing.
        runtime.open();
        runtime.render(tree(), VIEWPORT, THEME, 0);

        // row2 lies below the list's clip, so it is laid out but not drawn.
        assertEquals(List.of("begin " + VIEWPORT, "surface test:root", "surface test:ok", "text test:ok",
                "surface test:list", "surface test:row0", "surface test:row1", "end"), backend.calls);
        // (10,10) lies in the button's 60x20 box at the origin, so its action runs once.
        assertTrue(runtime.activateAt(10, 10));
        assertEquals(1, clicks[0]);
        // (10,30) lands on row0 in the list, a panel with no action.
        assertFalse(runtime.activateAt(10, 30));

        // (50,40) lies inside the list (y 20 to 70); 3 wheel steps of 10 units scroll 30, below
        // the maximum of 70.
        assertTrue(runtime.scrollAt(50, 40, 3));
        // (50,90) lies below the list, so nothing scrolls.
        assertFalse(runtime.scrollAt(50, 90, 3));
        UiFrame scrolled = runtime.render(tree(), VIEWPORT, THEME, 16);
        // After the 30-unit scroll, row1 moves from y 60 to 60 - 30 = 30.
        assertEquals(new UiRect(0, 30, 100, 40), bounds(scrolled, "row1"));
    }

    @Test
    void editorPlacementsMoveAndRestyleTheDrawnFrame() {
        // The 0.25 in the third styles map is expected to appear below as ok's corner radius; the
        // other two maps are empty.
        UiEditorLayout layout = new UiEditorLayout(Map.of(id("ok"), new UiRect(0.5, 0.5, 0.25, 0.25)),
                new UiEditorStyles(Map.of(), Map.of(), Map.of(id("ok"), 0.25)));
        // The backend's beginFrame gets this screen rectangle rather than VIEWPORT, as the check
        // on calls.get(0) shows.
        UiRect screen = new UiRect(0, 0, 400, 200);
        runtime.open();

        UiFrame placed = runtime.render(tree(), VIEWPORT, THEME, 0, layout, screen);

        // The placement is a fraction of the (unmoved) root's bounds.
        assertEquals(new UiRect(50, 50, 25, 25), bounds(placed, "ok"));
        // sourceFrame keeps the layout before placements, where ok is still its fixed 60x20 at the
        // origin.
        assertEquals(new UiRect(0, 0, 60, 20), bounds(runtime.sourceFrame(), "ok"));
        // Index 1 is ok, because entries list the root first.
        assertEquals(0.25, placed.entries().get(1).node().style().cornerRadius());
        assertNull(runtime.sourceFrame().entries().get(1).node().style().cornerRadius());
        assertEquals("begin " + screen, backend.calls.get(0));
        // Hit tests follow the placed frame: the old spot misses, and (60,60) inside 50 to 75
        // hits.
        assertFalse(runtime.activateAt(10, 10));
        assertTrue(runtime.activateAt(60, 60));
    }

    @Test
    void inactiveOrFailedFramesLeaveTheLastFrameInPlace() {
        // Before open, render returns an empty frame, input finds nothing and the backend sees no
        // calls.
        assertEquals(List.of(), runtime.render(tree(), VIEWPORT, THEME, 0).entries());
        assertFalse(runtime.activateAt(10, 10));
        assertTrue(backend.calls.isEmpty());
        // A negative value for the last argument is refused.
        assertThrows(IllegalArgumentException.class, () -> runtime.render(tree(), VIEWPORT, THEME, -1));

        runtime.open();
        runtime.render(tree(), VIEWPORT, THEME, 0);
        // The backend will throw when it reaches the root of the next tree.
        backend.failOn = "test:other";
        assertThrows(IllegalStateException.class, () -> runtime.render(
                UiComponents.panel(id("other"), LayoutSpec.fill(LayoutDirection.COLUMN), UiStyle.none()),
                VIEWPORT, THEME, 1));
        // endFrame still runs after the failed draw, so every begin in the log is matched by an
        // end.
        assertEquals("end", backend.calls.get(backend.calls.size() - 1));
        // The failed frame does not replace the previous one: the button from the earlier tree
        // still takes the click.
        assertTrue(runtime.activateAt(10, 10));

        // close drops the frame: input misses and sourceFrame becomes null.
        runtime.close();
        assertFalse(runtime.activateAt(10, 10));
        assertNull(runtime.sourceFrame());
    }

    /** Records draw calls by node id; can be told to fail on one node. */
    private static final class RecordingBackend implements UiRenderBackend {
        final List<String> calls = new ArrayList<>();
        /**
         * Compared with the node id's string form, such as test:other; while it is null no node
         * matches and no draw fails.
         */
        String failOn;

        private void record(String call, UiNode node) {
            if (node.id().toString().equals(failOn)) {
                throw new IllegalStateException("draw failed");
            }
            calls.add(call + " " + node.id());
        }

        /**
         * The backend declares no capabilities, and the preview methods below do nothing, since
         * these trees hold no previews.
         */
        @Override public UiHostCapabilities capabilities() { return new UiHostCapabilities(Set.of()); }
        @Override public void beginFrame(UiRect rootBounds, UiTheme theme) { calls.add("begin " + rootBounds); }
        @Override public void drawSurface(UiNode node, UiRect bounds, UiRect clip, UiTheme theme) {
            record("surface", node);
        }
        @Override public void drawText(UiNode node, UiRect bounds, UiRect clip, UiTheme theme) { record("text", node); }
        @Override public void drawImage(UiNode node, UiRect bounds, UiRect clip, UiTheme theme) { record("image", node); }
        @Override public void preparePreview(PreviewTicket ticket, PreviewScene scene) {}
        @Override public void renderPreview(PreviewTicket ticket, PreviewScene scene, UiRect bounds, UiRect clip,
                long frameNumber) {}
        @Override public void pausePreview(PreviewTicket ticket) {}
        @Override public void releasePreview(PreviewTicket ticket) {}
        @Override public void endFrame() { calls.add("end"); }
        @Override public void releaseResources() {}
        @Override public void shutdown() {}
    }
}
