/*
 * Turns a tree of UI nodes into a flat list of layout entries, each with bounds, the clip
 * inherited from its ancestors and a visibility class, in depth-first order with every parent
 * before its children. The root is sized inside the viewport. Then each node's kind picks how its
 * children are placed: flex rows or columns, overlays, scroll views shifted by their stored scroll
 * controller, or virtual lists that ask their provider only for rows inside the overscan window.
 * Sizes use -1 to mean unset for preferred, percent and maximum values.
 */
package dev.sybevex.ui.engine;

import dev.sybevex.core.Identifier;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.ScrollAxis;
import dev.sybevex.ui.api.ScrollSpec;
import dev.sybevex.ui.api.UiImageMask;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiNodeKind;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.VirtualListSpec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Deterministic box layout for the structured UI IR. Virtual lists only lay out the rows near
 * their scroll viewport.
 */
public final class UiLayoutEngine {
    /**
     * Main-axis size given to flex and scroll children that set neither a percent nor a preferred
     * size.
     */
    private static final double DEFAULT_INTRINSIC_SIZE = 24.0D;
    /**
     * Distance by which a clip is grown so that off-screen entries can be classed as NEAR rather
     * than OUTSIDE.
     */
    private final double previewPrefetchMargin;

    public UiLayoutEngine(double previewPrefetchMargin) {
        if (Double.isNaN(previewPrefetchMargin) || Double.isInfinite(previewPrefetchMargin)
                || previewPrefetchMargin < 0.0D) {
            throw new IllegalArgumentException("Preview prefetch margin must be finite and non-negative");
        }
        this.previewPrefetchMargin = previewPrefetchMargin;
    }

    double previewPrefetchMargin() {
        return previewPrefetchMargin;
    }

    public UiFrame layout(UiNode root, UiRect viewport, UiStateStore stateStore) {
        Objects.requireNonNull(root, "root");
        Objects.requireNonNull(viewport, "viewport");
        Objects.requireNonNull(stateStore, "stateStore");

        List<UiLayoutEntry> entries = new ArrayList<>();
        UiRect rootBounds = containedBounds(root.layout(), viewport);
        layoutNode(root, null, rootBounds, viewport, stateStore, entries);
        // Ids must be unique across the whole frame, including virtual list items created during
        // layout. The check runs after all entries are built, so one duplicate rejects the entire
        // frame.
        Set<Identifier> identifiers = new HashSet<>();
        for (UiLayoutEntry entry : entries) {
            if (!identifiers.add(entry.node().id())) {
                throw new IllegalArgumentException("Duplicate UI node id in active frame: " + entry.node().id());
            }
        }
        return new UiFrame(viewport, entries);
    }

    private void layoutNode(
            UiNode node,
            Identifier parentId,
            UiRect assignedBounds,
            UiRect clip,
            UiStateStore stateStore,
            List<UiLayoutEntry> entries) {
        // Circles and circle-masked images are shrunk to a square inside their assigned box before
        // the entry is recorded, so both the entry and child layout use the square.
        UiRect bounds = requiresSquareGeometry(node) ? squareBounds(assignedBounds, node.layout()) : assignedBounds;
        ViewportState visibility = visibility(bounds, clip);
        // The parent entry is added before recursing, which gives render order and lets hit tests
        // treat later entries as topmost.
        entries.add(new UiLayoutEntry(node, parentId, bounds, clip, visibility));

        if (node.kind() == UiNodeKind.VIRTUAL_LIST) {
            layoutVirtualList(node, bounds, clip, stateStore, entries);
        } else if (node.kind() == UiNodeKind.SCROLL_VIEW) {
            layoutScrollChildren(node, bounds, clip, stateStore, entries);
        } else if (!node.children().isEmpty()) {
            // Clipping only narrows the clip passed to children; the node's own entry keeps the
            // clip it was given.
            UiRect childClip = node.style().clipChildren() ? clip.intersection(bounds) : clip;
            if (node.layout().direction() == LayoutDirection.OVERLAY) {
                layoutOverlayChildren(node, bounds, childClip, stateStore, entries);
            } else {
                layoutFlexChildren(node, bounds, childClip, stateStore, entries);
            }
        }
    }

    private ViewportState visibility(UiRect bounds, UiRect clip) {
        // A rect touching the clip is VISIBLE, one touching only the clip grown by the prefetch
        // margin is NEAR, and anything else is OUTSIDE.
        if (bounds.intersects(clip)) {
            return ViewportState.VISIBLE;
        }
        return bounds.intersects(clip.expand(previewPrefetchMargin))
                ? ViewportState.NEAR : ViewportState.OUTSIDE;
    }

    private void layoutFlexChildren(
            UiNode parent,
            UiRect bounds,
            UiRect clip,
            UiStateStore stateStore,
            List<UiLayoutEntry> entries) {
        LayoutSpec parentLayout = parent.layout();
        UiRect content = bounds.inset(parentLayout.padding());
        boolean row = parentLayout.direction() == LayoutDirection.ROW;
        double availableMain = row ? content.width() : content.height();
        double availableCross = row ? content.height() : content.width();
        // Gaps go only between children: three children with gap 8 use 16.
        double gapTotal = parentLayout.gap() * Math.max(0, parent.children().size() - 1);
        double fixed = gapTotal;
        double growTotal = 0.0D;
        for (UiNode child : parent.children()) {
            fixed += baseMainSize(child, row, availableMain);
            growTotal += child.layout().grow();
        }

        // Example, a 200-wide row with gap 10: a child with preferred width 50 and a growing child
        // with no preferred size start at 50 and 24, so fixed is 84 and remaining 116. The growing
        // child becomes 140 and is placed at x 60. Remaining never drops below 0, so an overfull
        // row simply overflows.
        double remaining = Math.max(0.0D, availableMain - fixed);
        double cursor = row ? content.x() : content.y();
        for (UiNode child : parent.children()) {
            LayoutSpec childLayout = child.layout();
            double main = baseMainSize(child, row, availableMain);
            if (growTotal > 0.0D && childLayout.grow() > 0.0D) {
                // Extra space is split in proportion to each child's grow weight, then held
                // between its minimum and maximum, both capped at the available main size. A
                // maximum of -1 stays -1 and so leaves the size unbounded.
                main = clamp(
                        main + remaining * childLayout.grow() / growTotal,
                        Math.min(row ? childLayout.minimumWidth() : childLayout.minimumHeight(), availableMain),
                        Math.min(row ? childLayout.maximumWidth() : childLayout.maximumHeight(), availableMain));
            }
            double cross = crossSize(child, row, availableCross);
            LayoutAlignment crossAlignment = row
                    ? childLayout.verticalAlignment() : childLayout.horizontalAlignment();
            // The child is aligned within the content's cross size. STRETCH gets offset 0 here,
            // like START, and an unset cross size already fills the space.
            double crossOffset = alignmentOffset(availableCross, cross, crossAlignment, false);
            UiRect childBounds = row
                    ? new UiRect(cursor, content.y() + crossOffset, main, cross)
                    : new UiRect(content.x() + crossOffset, cursor, cross, main);
            layoutNode(child, parent.id(), childBounds, clip, stateStore, entries);
            cursor += main + parentLayout.gap();
        }
    }

    private void layoutOverlayChildren(
            UiNode parent,
            UiRect bounds,
            UiRect clip,
            UiStateStore stateStore,
            List<UiLayoutEntry> entries) {
        UiRect content = bounds.inset(parent.layout().padding());
        for (UiNode child : parent.children()) {
            // Each overlay child is sized and aligned against the whole padded content, so
            // children stack at the same origin with no cursor.
            layoutNode(child, parent.id(), containedBounds(child.layout(), content), clip, stateStore, entries);
        }
    }

    private void layoutScrollChildren(
            UiNode parent, UiRect bounds, UiRect clip, UiStateStore stateStore, List<UiLayoutEntry> entries) {
        ScrollSpec scrollSpec = parent.scrollSpec();
        boolean vertical = scrollSpec.axis() == ScrollAxis.VERTICAL;
        Insets padding = parent.layout().padding();
        UiRect viewport = bounds.inset(padding);
        // Children are clipped to the padded viewport as well as the inherited clip, so content
        // scrolled past the edges is hidden.
        UiRect scrollClip = clip.intersection(viewport);
        double availableMain = vertical ? viewport.height() : viewport.width();
        double availableCross = vertical ? viewport.width() : viewport.height();
        double contentExtent = contentExtent(
                parent.children(), vertical, parent.layout().gap(), availableMain);
        ScrollController controller = stateStore.scroll(parent.id());
        // configure runs before the offset is read, so a stored offset beyond the new content is
        // clamped first.
        controller.configure(contentExtent, availableMain);
        // Children start at the viewport edge minus the scroll offset: with offset 30 the first
        // child sits 30 pixels above the viewport top.
        double cursor = (vertical ? viewport.y() : viewport.x()) - controller.offset();

        for (UiNode child : parent.children()) {
            // Passing !vertical maps the scroll axis onto baseMainSize's row flag, so a vertical
            // scroller sizes children by height; grow weights are not applied here.
            double main = baseMainSize(child, !vertical, availableMain);
            double cross = crossSize(child, !vertical, availableCross);
            LayoutAlignment crossAlignment = vertical
                    ? child.layout().horizontalAlignment() : child.layout().verticalAlignment();
            double crossOffset = alignmentOffset(availableCross, cross, crossAlignment, false);
            UiRect childBounds = vertical
                    ? new UiRect(viewport.x() + crossOffset, cursor, cross, main)
                    : new UiRect(cursor, viewport.y() + crossOffset, main, cross);
            layoutNode(child, parent.id(), childBounds, scrollClip,
                    stateStore, entries);
            cursor += main + parent.layout().gap();
        }
    }

    private static double contentExtent(
            List<UiNode> children, boolean vertical, double gap, double availableMain) {
        double extent = gap * Math.max(0, children.size() - 1);
        for (UiNode child : children) {
            // Uses the same baseMainSize call as child placement, so the scroll maximum matches
            // the content actually laid out.
            extent += baseMainSize(child, !vertical, availableMain);
        }
        return extent;
    }

    private void layoutVirtualList(
            UiNode list, UiRect bounds, UiRect clip, UiStateStore stateStore, List<UiLayoutEntry> entries) {
        VirtualListSpec virtual = list.virtualListSpec();
        UiRect viewport = bounds.inset(list.layout().padding());
        UiRect scrollClip = clip.intersection(viewport);
        // Ceiling division: 10 items in 3 columns give 4 rows.
        int rowCount = (virtual.itemCount() + virtual.columns() - 1) / virtual.columns();
        double rowStride = virtual.itemHeight() + virtual.rowGap();
        double contentHeight = rowCount == 0
                ? 0.0D : rowCount * virtual.itemHeight() + (rowCount - 1) * virtual.rowGap();
        ScrollController controller = stateStore.scroll(list.id());
        controller.configure(contentHeight, viewport.height());

        double overscan = list.scrollSpec().overscanPixels();
        // The visible window is widened by the overscan on both sides and kept inside the content.
        double firstPixel = Math.max(0.0D, controller.offset() - overscan);
        double lastPixel = Math.min(contentHeight, controller.offset() + viewport.height() + overscan);
        int firstRow = rowCount == 0 ? 0 : Math.max(0, (int) Math.floor(firstPixel / rowStride));
        // Example: viewport 40, offset 30, no overscan gives pixels 30 to 70 and so rows 1 and 2.
        // The small subtraction keeps a window ending exactly on a row boundary from pulling in
        // the next row. An empty list gives lastRow -1, so the loop does not run.
        int lastRow = rowCount == 0 ? -1
                : Math.min(rowCount - 1, (int) Math.floor(Math.max(0.0D, lastPixel - 0.0001D) / rowStride));
        double totalColumnGap = virtual.columnGap() * Math.max(0, virtual.columns() - 1);
        // Columns share the viewport width left after the gaps, and the width is never negative.
        double itemWidth = Math.max(0.0D, (viewport.width() - totalColumnGap) / virtual.columns());

        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = 0; column < virtual.columns(); column++) {
                int index = row * virtual.columns() + column;
                if (index >= virtual.itemCount()) {
                    // The last row may be partial: with 10 items in 3 columns, row 3 holds only
                    // index 9.
                    break;
                }
                // Items are created through the provider on every layout pass, only for rows in
                // the window, and a null item throws.
                UiNode item = Objects.requireNonNull(virtual.provider().create(index), "virtual item");
                double x = viewport.x() + column * (itemWidth + virtual.columnGap());
                // Y subtracts the same offset as scroll views do, so rows move with the
                // controller.
                double y = viewport.y() + row * rowStride - controller.offset();
                layoutNode(item, list.id(), new UiRect(x, y, itemWidth, virtual.itemHeight()),
                        scrollClip, stateStore, entries);
            }
        }
    }

    private static UiRect containedBounds(LayoutSpec layout, UiRect container) {
        double width = containedSize(
                layout.preferredWidth(), layout.widthPercent(),
                layout.minimumWidth(), layout.maximumWidth(), container.width());
        double height = containedSize(
                layout.preferredHeight(), layout.heightPercent(),
                layout.minimumHeight(), layout.maximumHeight(), container.height());
        double x = container.x()
                + alignmentOffset(container.width(), width, layout.horizontalAlignment(), false);
        double y = container.y()
                + alignmentOffset(container.height(), height, layout.verticalAlignment(), false);
        return new UiRect(x, y, width, height);
    }

    private static double containedSize(
            double preferred, double percent, double minimum, double maximum, double available) {
        double size;
        // Percent wins over preferred, and with neither the element fills the container: percent
        // 0.5 of 400 gives 200 before clamping.
        if (Double.compare(percent, -1.0D) != 0) {
            size = available * percent;
        } else if (Double.compare(preferred, -1.0D) != 0) {
            size = preferred;
        } else {
            size = available;
        }
        return clampToAvailable(size, minimum, maximum, available);
    }

    private static double baseMainSize(UiNode child, boolean row, double available) {
        LayoutSpec layout = child.layout();
        double preferred = row ? layout.preferredWidth() : layout.preferredHeight();
        double percent = row ? layout.widthPercent() : layout.heightPercent();
        double minimum = row ? layout.minimumWidth() : layout.minimumHeight();
        double maximum = row ? layout.maximumWidth() : layout.maximumHeight();
        double base;
        if (Double.compare(percent, -1.0D) != 0) {
            base = available * percent;
        } else if (Double.compare(preferred, -1.0D) == 0) {
            // Unlike containedSize and crossSize, an unset main size falls back to a fixed default
            // rather than filling the available space.
            base = DEFAULT_INTRINSIC_SIZE;
        } else {
            base = preferred;
        }
        return clamp(base, minimum, maximum);
    }

    private static double crossSize(UiNode child, boolean row, double available) {
        LayoutSpec layout = child.layout();
        double preferred = row ? layout.preferredHeight() : layout.preferredWidth();
        double percent = row ? layout.heightPercent() : layout.widthPercent();
        double minimum = row ? layout.minimumHeight() : layout.minimumWidth();
        double maximum = row ? layout.maximumHeight() : layout.maximumWidth();
        double size;
        // On the cross axis an unset size fills the available space, and a preferred size is
        // capped at it.
        if (Double.compare(percent, -1.0D) != 0) {
            size = available * percent;
        } else if (Double.compare(preferred, -1.0D) == 0) {
            size = available;
        } else {
            size = Math.min(preferred, available);
        }
        return clamp(size, minimum, maximum);
    }

    private static double clampToAvailable(
            double value, double minimum, double maximum, double available) {
        // The upper bound is the non-negative available space, capped by the maximum when set. The
        // minimum never exceeds it.
        double capped = Math.max(0.0D, available);
        double upper = Double.compare(maximum, -1.0D) == 0 ? capped : Math.min(maximum, capped);
        double lower = Math.min(minimum, upper);
        return clamp(value, lower, upper);
    }

    private static double clamp(double value, double minimum, double maximum) {
        double result = Math.max(minimum, value);
        // A maximum of -1 means no upper bound. If the minimum exceeds the maximum, the maximum
        // wins because it is applied last.
        return Double.compare(maximum, -1.0D) == 0 ? result : Math.min(result, maximum);
    }

    private static double alignmentOffset(
            double available, double occupied, LayoutAlignment alignment, boolean centerStretch) {
        // Oversized content gets offset 0 rather than a negative one. centerStretch makes STRETCH
        // center like CENTER, and in this class only squareBounds passes true.
        double remaining = Math.max(0.0D, available - occupied);
        if (alignment == LayoutAlignment.END) {
            return remaining;
        }
        if (alignment == LayoutAlignment.CENTER
                || centerStretch && alignment == LayoutAlignment.STRETCH) {
            return remaining * 0.5D;
        }
        return 0.0D;
    }

    private static boolean requiresSquareGeometry(UiNode node) {
        // && binds tighter than ||, so this reads: any circle, or an image whose mask is a circle.
        return node.kind() == UiNodeKind.CIRCLE
                || node.kind() == UiNodeKind.IMAGE
                && node.imageRegion().mask() == UiImageMask.CIRCLE;
    }

    private static UiRect squareBounds(UiRect bounds, LayoutSpec layout) {
        // A 100 by 60 box gives a 60 square; centered or stretched horizontally, it moves 20 to
        // the right.
        double diameter = Math.min(bounds.width(), bounds.height());
        double x = bounds.x() + alignmentOffset(
                bounds.width(), diameter, layout.horizontalAlignment(), true);
        double y = bounds.y() + alignmentOffset(
                bounds.height(), diameter, layout.verticalAlignment(), true);
        return new UiRect(x, y, diameter, diameter);
    }
}
