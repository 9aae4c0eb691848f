package dev.sybevex.ui.api;

import dev.sybevex.core.Identifier;

import java.util.Objects;

/** Factory methods for reusable Sybevex components. */
public final class UiComponents {
    private UiComponents() {
    }

    /** Creates a styled container panel. */
    public static UiNode panel(Identifier id, LayoutSpec layout, UiStyle style, UiNode... children) {
        UiNode.Builder builder = base(id, UiNodeKind.PANEL, layout, style);
        addChildren(builder, children);
        return builder.build();
    }

    /** Creates a text component. */
    public static UiNode text(Identifier id, String text, LayoutSpec layout, UiStyle style) {
        return base(id, UiNodeKind.TEXT, layout, style).text(text).build();
    }

    /** Creates a button that routes activation through a UI action. */
    public static UiNode button(Identifier id, String text, LayoutSpec layout, UiStyle style, UiAction action) {
        return base(id, UiNodeKind.BUTTON, layout, style).text(text).action(action).build();
    }

    /** Creates an image slot that uses the full source image. */
    public static UiNode image(Identifier id, Identifier imageId, LayoutSpec layout, UiStyle style) {
        return base(id, UiNodeKind.IMAGE, layout, style).image(imageId).build();
    }

    /** Creates an image slot with explicit sampling and clipping. */
    public static UiNode image(Identifier id, Identifier imageId, UiImageRegion region, LayoutSpec layout, UiStyle style) {
        return base(id, UiNodeKind.IMAGE, layout, style).image(imageId, region).build();
    }

    /** Creates a filled or stroked circle. */
    public static UiNode circle(Identifier id, LayoutSpec layout, UiStyle style) {
        return base(id, UiNodeKind.CIRCLE, layout, style).build();
    }

    /** Creates a presence indicator whose fill color comes from its presence presentation. */
    public static UiNode presenceIndicator(Identifier id, PresenceState presence, LayoutSpec layout, UiStyle style) {
        // The style must have no fill token or the same one as the presence color, or UiNode
        // rejects it. The node must stay a CIRCLE, since UiNode allows presence only on that kind.
        return base(id, UiNodeKind.CIRCLE, layout, style).presence(presence).build();
    }

    /** Creates children on the same coordinate space as the parent. */
    public static UiNode overlay(Identifier id, LayoutSpec layout, UiStyle style, UiNode... children) {
        // Overlay nodes are plain PANEL nodes, so this direction check is the only thing that sets
        // them apart. A non-OVERLAY layout is rejected before any node is built.
        if (Objects.requireNonNull(layout, "layout").direction() != LayoutDirection.OVERLAY) {
            throw new IllegalArgumentException("Overlay components require LayoutDirection.OVERLAY");
        }
        UiNode.Builder builder = base(id, UiNodeKind.PANEL, layout, style);
        addChildren(builder, children);
        return builder.build();
    }

    /** Creates a backdrop blur surface, using the default blur radius token when the style has none. */
    public static UiNode backdropBlur(Identifier id, LayoutSpec layout, UiStyle style, UiNode... children) {
        UiStyle checkedStyle = Objects.requireNonNull(style, "style");
        // The default applies only when the style has no blur token; an explicit token is kept.
        // Any theme used here must define this metric, because UiTheme.metric throws on a missing
        // token. developmentDark sets it to 8.0.
        if (checkedStyle.backdropBlurRadiusToken() == null) {
            checkedStyle = checkedStyle.withBackdropBlur("metric.backdrop.blur");
        }
        UiNode.Builder builder = base(id, UiNodeKind.BACKDROP_BLUR, layout, checkedStyle);
        addChildren(builder, children);
        return builder.build();
    }

    /** Creates a manually scrollable container. */
    public static UiNode scrollView(Identifier id, LayoutSpec layout, UiStyle style, ScrollSpec scroll, UiNode... children) {
        UiNode.Builder builder = base(id, UiNodeKind.SCROLL_VIEW, layout, style).scroll(scroll);
        addChildren(builder, children);
        return builder.build();
    }

    /** Creates a scrollable list whose children are supplied by its provider. */
    public static UiNode virtualList(
            Identifier id,
            LayoutSpec layout,
            UiStyle style,
            ScrollSpec scroll,
            VirtualListSpec virtualList
    ) {
        // No children are added here; UiNode rejects a VIRTUAL_LIST with children or with a
        // non-vertical scroll axis.
        return base(id, UiNodeKind.VIRTUAL_LIST, layout, style).scroll(scroll).virtualList(virtualList).build();
    }

    /** Creates a 3D preview surface. */
    public static UiNode preview3d(Identifier id, PreviewScene preview, LayoutSpec layout, UiStyle style) {
        return base(id, UiNodeKind.PREVIEW_3D, layout, style).preview(preview).build();
    }

    /**
     * Layout and style are null-checked here so a missing argument fails with its own parameter
     * name.
     */
    private static UiNode.Builder base(Identifier id, UiNodeKind kind, LayoutSpec layout, UiStyle style) {
        return UiNode.builder(id, kind)
                .layout(Objects.requireNonNull(layout, "layout"))
                .style(Objects.requireNonNull(style, "style"));
    }

    private static void addChildren(UiNode.Builder builder, UiNode[] children) {
        // A null array or a null element throws. Children keep the order they were passed in.
        Objects.requireNonNull(children, "children");
        for (UiNode child : children) {
            builder.child(Objects.requireNonNull(child, "child"));
        }
    }
}
