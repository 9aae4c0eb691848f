/*
 * Checks UiLayoutEngine on small node trees. The cases are a row with padding, gap and grow; a
 * circle squared inside its box; a scroll view that classifies children as visible, near or
 * outside by their distance from the viewport; a virtual list that builds only the rows in its
 * scrolled window; and rejection of duplicate ids and of a negative engine argument. Each layout
 * call takes the root, the viewport rectangle and a UiStateStore. The store keeps scroll positions
 * between calls, so a second layout with the same store sees the scroll set before it.
 */
package dev.sybevex.ui.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.sybevex.core.Identifier;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.ScrollAxis;
import dev.sybevex.ui.api.ScrollSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.api.VirtualListSpec;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class UiLayoutEngineTest {
    private static Identifier id(String path) {
        return Identifier.of("test", path);
    }

    private static UiLayoutEntry entry(UiFrame frame, String path) {
        // Takes the first entry with the id and throws when there is none, so a node missing from
        // the frame fails the test.
        return frame.entries().stream().filter(e -> e.node().id().equals(id(path))).findFirst().orElseThrow();
    }

    @Test
    void rowSplitsFreeSpaceByGrowAndSquaresCircles() {
        UiNode root = UiComponents.panel(id("root"),
                LayoutSpec.builder(LayoutDirection.ROW).padding(Insets.all(10)).gap(5).build(), UiStyle.none(),
                UiComponents.text(id("label"), "Hi", LayoutSpec.fixed(40, 20), UiStyle.none()),
                UiComponents.panel(id("grow"), LayoutSpec.builder(LayoutDirection.COLUMN).grow(1).build(),
                        UiStyle.none()),
                UiComponents.circle(id("dot"), LayoutSpec.fixed(30, 60), UiStyle.none()));

        UiFrame frame = new UiLayoutEngine(0).layout(root, new UiRect(0, 0, 200, 100), new UiStateStore());

        // Entries come parent first, then children in the order they were declared.
        assertEquals(List.of(id("root"), id("label"), id("grow"), id("dot")),
                frame.entries().stream().map(e -> e.node().id()).toList());
        assertEquals(new UiRect(0, 0, 200, 100), entry(frame, "root").bounds());
        // The label sits at the padding corner (10,10) with its fixed size.
        assertEquals(new UiRect(10, 10, 40, 20), entry(frame, "label").bounds());
        // 180 content - 10 gaps - 40 - 30 - 24 default leaves 76 for the growing child.
        assertEquals(new UiRect(55, 10, 100, 80), entry(frame, "grow").bounds());
        // The dot is declared 30x60 but drawn 30x30: x = 10 + 40 + 5 + 100 + 5 = 160, and the
        // square is centred on the long side of its box, y = 10 + (60 - 30) / 2 = 25.
        assertEquals(new UiRect(160, 25, 30, 30), entry(frame, "dot").bounds());
    }

    @Test
    void scrolledChildrenAreClippedAndMarkedByDistance() {
        UiNode[] rows = new UiNode[5];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = UiComponents.panel(id("row" + i), LayoutSpec.fixed(50, 40), UiStyle.none());
        }
        UiNode root = UiComponents.scrollView(id("list"), LayoutSpec.fixed(50, 100), UiStyle.none(),
                ScrollSpec.vertical(), rows);
        UiStateStore state = new UiStateStore();
        UiLayoutEngine engine = new UiLayoutEngine(30);

        // Rows lie at 0, 40, 80, 120 and 160. row2 (80 to 120) overlaps the 100-high viewport,
        // row3 starts 20 below it, within the engine's 30, and row4 starts 60 below, beyond it.
        UiFrame frame = engine.layout(root, new UiRect(0, 0, 50, 100), state);
        assertEquals(ViewportState.VISIBLE, entry(frame, "row2").viewportState());
        assertEquals(ViewportState.NEAR, entry(frame, "row3").viewportState());
        assertEquals(ViewportState.OUTSIDE, entry(frame, "row4").viewportState());
        // 200 of content minus the 100 viewport gives the maximum offset of 100, and the layout
        // has stored it in the shared state.
        assertEquals(100, state.scroll(id("list")).maximumOffset());

        // The offset ends at the maximum of 100, as row4 then lies at 160 - 100 = 60.
        state.scroll(id("list")).scrollBy(1000);
        frame = engine.layout(root, new UiRect(0, 0, 50, 100), state);
        assertEquals(new UiRect(0, 60, 50, 40), entry(frame, "row4").bounds());
        // row0 now spans -100 to -60, 60 above the viewport and beyond the 30 margin.
        assertEquals(ViewportState.OUTSIDE, entry(frame, "row0").viewportState());
    }

    @Test
    void virtualListAsksOnlyForRowsInItsWindow() {
        List<Integer> created = new ArrayList<>();
        UiNode list = UiComponents.virtualList(id("grid"), LayoutSpec.fixed(100, 50), UiStyle.none(),
                new ScrollSpec(ScrollAxis.VERTICAL, 1, 0),
                new VirtualListSpec(1000, 2, 20, 0, 5, index -> {
                    created.add(index);
                    return UiComponents.panel(id("item" + index), LayoutSpec.fixed(10, 10), UiStyle.none());
                }));
        UiStateStore state = new UiStateStore();
        // 12495 matches 500 rows (1000 items, 2 per row) at a 25 stride less the final 5-unit gap,
        // with 50 the list height.
        state.scroll(id("grid")).configure(12495, 50);
        state.scroll(id("grid")).scrollTo(50, false);

        UiFrame frame = new UiLayoutEngine(0).layout(list, new UiRect(0, 0, 100, 50), state);

        // Offset 50 with a 25 stride shows rows 2 and 3; row 4 starts exactly at the bottom edge.
        assertEquals(List.of(4, 5, 6, 7), created);
        // item5 is the right-hand item of row 2: x 50 of the 100 width split into two columns, y
        // 50 - 50 = 0 after the scroll, and height 20 from the spec.
        assertEquals(new UiRect(50, 0, 50, 20), entry(frame, "item5").bounds());
    }

    @Test
    void duplicateIdsFailTheFrame() {
        UiNode root = UiComponents.panel(id("root"), LayoutSpec.fill(LayoutDirection.COLUMN), UiStyle.none(),
                UiComponents.panel(id("same"), LayoutSpec.fixed(1, 1), UiStyle.none()),
                UiComponents.panel(id("same"), LayoutSpec.fixed(1, 1), UiStyle.none()));
        // A duplicate id fails the whole layout and does not yield a partial frame.
        assertThrows(IllegalArgumentException.class,
                () -> new UiLayoutEngine(0).layout(root, new UiRect(0, 0, 10, 10), new UiStateStore()));
        // A negative near distance is refused when the engine is built.
        assertThrows(IllegalArgumentException.class, () -> new UiLayoutEngine(-1));
    }
}
