/*
 * Rebuilds a laid-out UiFrame from an editor layout's placements, responsive rules and
 * corner-radius styles, and maps normalized unit rectangles onto native screen rectangles.
 * applyPlacements walks the frame's entries in list order and keeps each entry's original and
 * rebuilt form by id, so every child is re-expressed relative to its parent's old bounds and then
 * recomposed inside the parent's new bounds. projectTree and resolveNormalized only ever hand the
 * adapter a validated snapshot of the document. resolveNormalized chains unit rectangles downward
 * from the full unit screen, and project or fitViewport then turn unit results into screen pixels.
 */
package dev.sybevex.ui.engine;

import dev.sybevex.core.Identifier;
import dev.sybevex.ui.api.UiEditorDocumentAdapter;
import dev.sybevex.ui.api.UiEditorGeometry;
import dev.sybevex.ui.api.UiEditorLayout;
import dev.sybevex.ui.api.UiEditorNode;
import dev.sybevex.ui.api.UiEditorResponsive;
import dev.sybevex.ui.api.UiEditorViewport;
import dev.sybevex.ui.api.UiImageMask;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiNodeKind;
import dev.sybevex.ui.api.UiRect;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/// Resolves editor-only placements into an ordinary render-neutral frame and projects normalized geometry back to native screens.
@SuppressWarnings({ "CanBeFinal", "UnnecessaryDefault" })
public final class UiEditorLayoutEngine {
    // Starting context for resolveNormalized; composing any child with this unit rectangle returns
    // the child unchanged.
    private static final UiRect NORMALIZED_SCREEN = new UiRect(0.0D, 0.0D, 1.0D, 1.0D);

    // Returns source itself when the layout is empty or when no entry has a placement and there
    // are no styles; otherwise it builds a new frame whose viewport is screen.
    public @NotNull UiFrame applyPlacements(@NotNull UiFrame source, @NotNull UiEditorLayout layout,
            @NotNull UiRect screen, double prefetchMargin) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(layout, "layout");
        Objects.requireNonNull(screen, "screen");
        // The margin only widens the clip when classifying entries as NEAR, so NaN, infinite and
        // negative values are rejected up front.
        if (!Double.isFinite(prefetchMargin) || prefetchMargin < 0.0D) {
            throw new IllegalArgumentException("Invalid preview prefetch margin");
        }
        if (layout.isEmpty()) {
            return source;
        }
        boolean applies = false;
        for (UiLayoutEntry entry : source.entries()) {
            applies |= layout.placement(entry.node().id()) != null;
        }
        if (!applies && layout.styles().isEmpty()) {
            return source;
        }
        // Styles only: bounds, clip and visibility are copied as they are, and only corner radii
        // change.
        if (!applies) {
            List<UiLayoutEntry> styled = new ArrayList<>();
            for (UiLayoutEntry entry : source.entries()) {
                styled.add(new UiLayoutEntry(styled(entry.node(), layout), entry.parentId(), entry.bounds(), entry.clip(),
                        entry.viewportState()));
            }
            return new UiFrame(source.viewport(), styled);
        }
        // Lookups go by parentId, so a parent must appear earlier in the entry list; an entry
        // whose parent is absent is treated as a root and clipped to the screen.
        Map<Identifier, UiLayoutEntry> originals = new LinkedHashMap<>();
        Map<Identifier, UiLayoutEntry> projected = new LinkedHashMap<>();
        List<UiLayoutEntry> entries = new ArrayList<>();
        for (UiLayoutEntry entry : source.entries()) {
            UiLayoutEntry parent = projected.get(entry.parentId());
            UiLayoutEntry oldParent = originals.get(entry.parentId());
            UiRect own = layout.placement(entry.node().id());
            UiRect bounds = entry.bounds();
            UiRect clip = screen;
            if (parent != null) {
                UiRect originalParent = oldParent.bounds();
                // Keeps the child's relative spot in its parent: old parent (0,0,200,100) and
                // child (50,25,100,50) give (0.25,0.25,0.5,0.5), which in a new parent
                // (10,10,400,200) becomes (110,60,200,100); a zero-sized old parent leaves the
                // child's bounds as they were.
                if (positive(originalParent)) {
                    bounds = compose(parent.bounds(), relative(bounds, originalParent));
                }
                clip = parent.clip();
                UiNodeKind kind = parent.node().kind();
                // Scroll views and virtual lists clip children to their padded content area; other
                // parents with clipChildren clip to their full bounds.
                if (parent.node().style().clipChildren()
                        || kind == UiNodeKind.SCROLL_VIEW || kind == UiNodeKind.VIRTUAL_LIST) {
                    UiRect content = kind == UiNodeKind.SCROLL_VIEW || kind == UiNodeKind.VIRTUAL_LIST
                            ? parent.bounds().inset(parent.node().layout().padding()) : parent.bounds();
                    clip = clip.intersection(content);
                }
            }
            // An explicit placement is in unit coordinates of the parent's new bounds, or of the
            // screen for a root, and replaces the bounds derived above.
            if (own != null) {
                bounds = compose(parent == null ? screen : parent.bounds(), own);
            }
            // Runs after placement, so the responsive step sees the already composed bounds
            // together with the screen.
            bounds = layout.resolve(entry.node().id(), bounds, screen);
            // Circles and circle-masked images are forced square: a width-only rule keeps the
            // width, a height-only rule the height, otherwise the smaller side, so (0,0,80,50)
            // becomes (0,0,50,50), or (30,0,50,50) when the rule's origin ends in "right".
            if (entry.node().kind() == UiNodeKind.CIRCLE || (entry.node().kind() == UiNodeKind.IMAGE
                    && entry.node().imageRegion().mask() == UiImageMask.CIRCLE)) {
                UiEditorResponsive rule = layout.responsive().get(entry.node().id());
                boolean widthOnly = rule != null && rule.width() != null && rule.height() == null;
                boolean heightOnly = rule != null && rule.height() != null && rule.width() == null;
                double side = widthOnly ? bounds.width() : heightOnly ? bounds.height()
                        : Math.min(bounds.width(), bounds.height());
                double x = bounds.x() + (rule != null && rule.origin().endsWith("right")
                        ? bounds.width() - side : 0.0D);
                double y = bounds.y() + (rule != null && rule.origin().startsWith("bottom")
                        ? bounds.height() - side : 0.0D);
                bounds = new UiRect(x, y, side, side);
            }
            // VISIBLE when touching the clip, NEAR when touching the clip grown by prefetchMargin,
            // otherwise OUTSIDE.
            ViewportState visibility = bounds.intersects(clip) ? ViewportState.VISIBLE
                    : bounds.intersects(clip.expand(prefetchMargin)) ? ViewportState.NEAR : ViewportState.OUTSIDE;
            UiLayoutEntry next = new UiLayoutEntry(styled(entry.node(), layout), entry.parentId(),
                    bounds, clip, visibility);
            // Recorded only after this entry is built, so later children can find it as their
            // parent.
            originals.put(entry.node().id(), entry);
            projected.put(entry.node().id(), next);
            entries.add(next);
        }
        return new UiFrame(screen, entries);
    }

    // The radius is looked up by node id and template id; when none is found the node is returned
    // untouched.
    private static @NotNull UiNode styled(@NotNull UiNode node, @NotNull UiEditorLayout layout) {
        Double radius = layout.styles().radius(node.id(), node.templateId());
        return radius == null ? node : node.withStyle(node.style().withCornerRadius(radius));
    }

    /// Expresses a native rectangle as unit coordinates within an already resolved parent rectangle.
    public @NotNull UiRect relative(@NotNull UiRect rectangle, @NotNull UiRect parent) {
        // Inverse of compose; parent (100,0,200,50) maps (150,10,100,25) to (0.25,0.2,0.5,0.5),
        // and a parent with a zero side would divide by zero, so it is rejected.
        Objects.requireNonNull(rectangle, "rectangle");
        if (!positive(parent)) {
            throw new IllegalArgumentException("Parent bounds must be positive");
        }
        return new UiRect((rectangle.x() - parent.x()) / parent.width(),
                (rectangle.y() - parent.y()) / parent.height(),
                rectangle.width() / parent.width(),
                rectangle.height() / parent.height());
    }

    /// Projects a copied validated snapshot without retaining document authority.
    public <T> @NotNull UiEditorNode projectTree(@NotNull T document, @NotNull Identifier surfaceId,
            @NotNull UiEditorDocumentAdapter<T> adapter) {
        Objects.requireNonNull(surfaceId, "surfaceId");
        // Projection reads only the validated snapshot, never the document passed in.
        T snapshot = (T) validatedSnapshot(adapter, document);
        return Objects.requireNonNull(adapter.projectTree(snapshot, surfaceId), "projectTree");
    }

    /// Resolves target geometry from its own complete container multiplication chain.
    public <T> @Nullable UiRect resolveNormalized(@NotNull T document, @NotNull UiEditorNode node,
            @NotNull UiEditorDocumentAdapter<T> adapter) {
        Objects.requireNonNull(node, "node");
        // Null comes back when the node has no geometry, or when any context rectangle or the
        // target rectangle is null or has a non-positive side.
        UiEditorGeometry geometry = node.geometry();
        if (geometry == null) {
            return null;
        }
        T snapshot = (T) validatedSnapshot(adapter, document);
        UiRect context = NORMALIZED_SCREEN;
        // Each step nests inside the previous context: step (0.5,0,0.5,1) followed by target
        // (0,0.5,1,0.5) resolves to (0.5,0.5,0.5,0.5).
        for (UiEditorGeometry.Step step : geometry.context()) {
            UiRect rectangle = step.isDocumentPath()
                    ? adapter.normalizedRectangle(snapshot, step.path()) : step.rectangle();
            if (!positive(rectangle)) {
                return null;
            }
            context = compose(context, rectangle);
        }
        UiRect local = adapter.normalizedRectangle(snapshot, geometry.targetPath());
        return positive(local) ? compose(context, local) : null;
    }

    /// Converts a complete geometry chain to one native screen rectangle.
    public @NotNull UiRect project(@NotNull UiRect normalized, @NotNull UiRect screen) {
        Objects.requireNonNull(normalized, "normalized");
        if (!positive(screen)) {
            throw new IllegalArgumentException("Editor screen bounds must have positive dimensions");
        }
        // Screen (100,50,800,600) with normalized (0.5,0.5,0.5,0.5) yields (500,350,400,300).
        return compose(screen, normalized);
    }

    /// Fits the fixed viewport contained by a measured native preview area.
    public @NotNull UiRect fitViewport(@NotNull UiRect container, @NotNull UiEditorViewport viewport) {
        Objects.requireNonNull(container, "container");
        Objects.requireNonNull(viewport, "viewport");
        if (!positive(container)) {
            throw new IllegalArgumentException("Editor preview bounds must have positive dimensions");
        }
        // The smaller ratio keeps the whole viewport inside the container and the result is
        // centred: container (0,0,1000,500) and viewport 1920x1080 give scale about 0.463 and
        // about (55.56,0,888.89,500).
        double scale = Math.min(container.width() / viewport.width(), container.height() / viewport.height());
        double width = rounded(viewport.width() * scale);
        double height = rounded(viewport.height() * scale);
        return new UiRect(container.x() + (container.width() - width) * 0.5D,
                container.y() + (container.height() - height) * 0.5D, width, height);
    }

    private static <T> @NotNull T validatedSnapshot(@NotNull UiEditorDocumentAdapter<T> adapter,
            @NotNull T document) {
        Objects.requireNonNull(adapter, "adapter");
        Objects.requireNonNull(document, "document");
        return Objects.requireNonNull(adapter.validatedSnapshot(document), "validatedSnapshot");
    }

    // Null counts as not positive, so callers can pass adapter results straight in.
    private static boolean positive(@Nullable UiRect rectangle) {
        return rectangle != null && rectangle.width() > 0.0D && rectangle.height() > 0.0D;
    }

    // Maps a unit-space child into parent coordinates, scaling the offset and size by the parent's
    // width and height.
    private static @NotNull UiRect compose(@NotNull UiRect parent, @NotNull UiRect child) {
        return new UiRect(parent.x() + child.x() * parent.width(),
                parent.y() + child.y() * parent.height(),
                child.width() * parent.width(),
                child.height() * parent.height());
    }

    // Rounds to nine decimal places so that scaled sizes such as 500 come out exact instead of a
    // hair off.
    private static double rounded(double value) {
        return Math.round(value * 1_000_000_000.0D) / 1_000_000_000.0D;
    }
}
