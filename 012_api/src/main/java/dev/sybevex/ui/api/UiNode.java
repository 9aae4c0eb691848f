/*
 * Holds one immutable node of a UI tree, built through the nested Builder, which gathers optional
 * parts and defaults layout to a fill column and style to UiStyle.none(). Both constructors end in
 * validateKind, which rejects any combination the node's kind cannot carry, so every UiNode that
 * exists has passed those checks. Presence state is turned into its presentation at build time,
 * and when no accessibility description is given, one is derived from the presence, button or
 * text. withStyle and withTemplate return copies that share every other field, including the same
 * children list.
 */
package dev.sybevex.ui.api;

import dev.sybevex.core.Identifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Immutable description of one node in a Sybevex user interface tree. */
public final class UiNode {
    private final Identifier id;
    private final UiNodeKind kind;
    private final LayoutSpec layout;
    private final UiStyle style;
    private final String text;
    private final Identifier imageId;
    private final UiImageRegion imageRegion;
    private final ScrollSpec scrollSpec;
    private final VirtualListSpec virtualListSpec;
    private final PreviewScene previewScene;
    private final UiAction action;
    private final PresencePresentation presencePresentation;
    private final UiAccessibility accessibility;
    /**
     * Unmodifiable copy of the builder's list, so adding children to the builder after build
     * leaves this node unchanged; copies made by withStyle and withTemplate share this list.
     */
    private final List<UiNode> children;
    /** Editor style template of this node, or null; only set through withTemplate. */
    private final Identifier templateId;

    private UiNode(Builder builder) {
        this.id = Objects.requireNonNull(builder.id, "id");
        this.kind = Objects.requireNonNull(builder.kind, "kind");
        this.layout = Objects.requireNonNull(builder.layout, "layout");
        this.style = Objects.requireNonNull(builder.style, "style");
        this.text = builder.text;
        this.imageId = builder.imageId;
        this.imageRegion = builder.imageRegion;
        this.scrollSpec = builder.scrollSpec;
        this.virtualListSpec = builder.virtualListSpec;
        this.previewScene = builder.previewScene;
        this.action = builder.action;
        // Only the presentation is kept, not the PresenceState it came from.
        this.presencePresentation = builder.presenceState == null ? null : builder.presenceState.presentation();
        // Must come after presencePresentation, kind and text are assigned, because
        // defaultAccessibility reads all three.
        this.accessibility = builder.accessibility == null ? defaultAccessibility() : builder.accessibility;
        this.children = Collections.unmodifiableList(new ArrayList<>(builder.children));
        this.templateId = null;
        validateKind();
    }

    /** Copy of source with another style and template; the style is validated like a built one. */
    private UiNode(UiNode source, UiStyle style, Identifier templateId) {
        this.id = source.id;
        this.kind = source.kind;
        this.layout = source.layout;
        this.style = Objects.requireNonNull(style, "style");
        this.text = source.text;
        this.imageId = source.imageId;
        this.imageRegion = source.imageRegion;
        this.scrollSpec = source.scrollSpec;
        this.virtualListSpec = source.virtualListSpec;
        this.previewScene = source.previewScene;
        this.action = source.action;
        this.presencePresentation = source.presencePresentation;
        // Accessibility is copied as is, not recomputed, so a default derived for the source node
        // carries over unchanged.
        this.accessibility = source.accessibility;
        this.children = source.children;
        this.templateId = templateId;
        // The new style is checked again here, so a copy throws when the new fill token clashes
        // with the presence color token.
        validateKind();
    }

    public static Builder builder(Identifier id, UiNodeKind kind) {
        return new Builder(id, kind);
    }

    /**
     * The rules run in order, and the first one that fails throws IllegalArgumentException with
     * its message.
     */
    private void validateKind() {
        if ((kind == UiNodeKind.TEXT || kind == UiNodeKind.BUTTON) && text == null) {
            throw new IllegalArgumentException(kind + " requires text");
        }
        if (kind == UiNodeKind.IMAGE && imageId == null) {
            throw new IllegalArgumentException("IMAGE requires an image id");
        }
        if (kind == UiNodeKind.IMAGE && imageRegion == null) {
            throw new IllegalArgumentException("IMAGE requires an image region");
        }
        // A region set through Builder.imageRegion on any other kind is refused rather than
        // ignored.
        if (kind != UiNodeKind.IMAGE && imageRegion != null) {
            throw new IllegalArgumentException("Image regions are only valid on IMAGE nodes");
        }
        if ((kind == UiNodeKind.SCROLL_VIEW || kind == UiNodeKind.VIRTUAL_LIST) && scrollSpec == null) {
            throw new IllegalArgumentException(kind + " requires a scroll specification");
        }
        if (kind == UiNodeKind.VIRTUAL_LIST && virtualListSpec == null) {
            throw new IllegalArgumentException("VIRTUAL_LIST requires a virtual list specification");
        }
        // Dereferencing scrollSpec is safe here, because the check above already threw for a
        // VIRTUAL_LIST without one.
        if (kind == UiNodeKind.VIRTUAL_LIST && scrollSpec.axis() != ScrollAxis.VERTICAL) {
            throw new IllegalArgumentException("VIRTUAL_LIST currently supports vertical scrolling only");
        }
        if (kind == UiNodeKind.PREVIEW_3D && previewScene == null) {
            throw new IllegalArgumentException("PREVIEW_3D requires a preview scene");
        }
        // Builder.child still accepts children for this kind; they are refused only when build
        // runs.
        if (kind == UiNodeKind.VIRTUAL_LIST && !children.isEmpty()) {
            throw new IllegalArgumentException("VIRTUAL_LIST children come from its provider");
        }
        if (presencePresentation != null && kind != UiNodeKind.CIRCLE) {
            throw new IllegalArgumentException("Presence presentation requires a CIRCLE node");
        }
        // A style fill token is allowed only when it equals the presentation's color token; a null
        // fill token passes, and semanticFillColorToken then supplies the presence color.
        if (presencePresentation != null
                && style.fillColorToken() != null
                && !presencePresentation.colorToken().equals(style.fillColorToken())) {
            throw new IllegalArgumentException("Presence fill color must come from its semantic presentation");
        }
    }

    /**
     * Presence is checked first, so a presence node gets a STATUS description from its label and
     * narration whatever else it carries. Buttons become focusable with their text as both label
     * and description, text nodes get a descriptive TEXT role, and every other kind gets none().
     */
    private UiAccessibility defaultAccessibility() {
        if (presencePresentation != null) {
            return UiAccessibility.descriptive(
                    UiAccessibilityRole.STATUS,
                    presencePresentation.label(),
                    presencePresentation.narration()
            );
        }
        if (kind == UiNodeKind.BUTTON) {
            return UiAccessibility.focusable(UiAccessibilityRole.BUTTON, text, text, 0);
        }
        if (kind == UiNodeKind.TEXT) {
            return UiAccessibility.descriptive(UiAccessibilityRole.TEXT, text, text);
        }
        return UiAccessibility.none();
    }

    public Identifier id() {
        return id;
    }

    public UiNodeKind kind() {
        return kind;
    }

    public LayoutSpec layout() {
        return layout;
    }

    public UiStyle style() {
        return style;
    }

    public String text() {
        return text;
    }

    public Identifier imageId() {
        return imageId;
    }

    public UiImageRegion imageRegion() {
        return imageRegion;
    }

    public ScrollSpec scrollSpec() {
        return scrollSpec;
    }

    public VirtualListSpec virtualListSpec() {
        return virtualListSpec;
    }

    public PreviewScene previewScene() {
        return previewScene;
    }

    public UiAction action() {
        return action;
    }

    public PresencePresentation presencePresentation() {
        return presencePresentation;
    }

    public UiAccessibility accessibility() {
        return accessibility;
    }

    /**
     * For presence nodes the presentation color overrides the style; for others this is the
     * style's fill token, which may be null.
     */
    public String semanticFillColorToken() {
        return presencePresentation == null ? style.fillColorToken() : presencePresentation.colorToken();
    }

    public List<UiNode> children() {
        return children;
    }

    public Identifier templateId() {
        return templateId;
    }

    /** Returns a copy assigned to the given editor style template. */
    public UiNode withTemplate(Identifier newTemplateId) {
        // The template id must be non-null, so this method can replace a template but cannot clear
        // one.
        return new UiNode(this, style, Objects.requireNonNull(newTemplateId, "templateId"));
    }

    /** Returns a copy with another style, keeping every other field and the children. */
    public UiNode withStyle(UiStyle newStyle) {
        // A null style throws NullPointerException, and a style whose fill token conflicts with
        // the presence color throws IllegalArgumentException from validateKind.
        return new UiNode(this, newStyle, templateId);
    }

    public static final class Builder {
        private final Identifier id;
        private final UiNodeKind kind;
        /**
         * These defaults apply when layout or style is never set; UiComponents always sets both.
         */
        private LayoutSpec layout = LayoutSpec.fill(LayoutDirection.COLUMN);
        private UiStyle style = UiStyle.none();
        private String text;
        private Identifier imageId;
        private UiImageRegion imageRegion;
        private ScrollSpec scrollSpec;
        private VirtualListSpec virtualListSpec;
        private PreviewScene previewScene;
        private UiAction action;
        private PresenceState presenceState;
        private UiAccessibility accessibility;
        /**
         * Children keep call order, and the same node may be added more than once.
         */
        private final List<UiNode> children = new ArrayList<>();

        private Builder(Identifier id, UiNodeKind kind) {
            this.id = Objects.requireNonNull(id, "id");
            this.kind = Objects.requireNonNull(kind, "kind");
        }

        public Builder layout(LayoutSpec value) {
            this.layout = Objects.requireNonNull(value, "value");
            return this;
        }

        public Builder style(UiStyle value) {
            this.style = Objects.requireNonNull(value, "value");
            return this;
        }

        public Builder text(String value) {
            Objects.requireNonNull(value, "value");
            // The limit is on the char count from length(), so for example 16384 chars pass and
            // 16385 throw.
            if (value.length() > 16384) {
                throw new IllegalArgumentException("UI text exceeds 16384 characters");
            }
            this.text = value;
            return this;
        }

        /** Uses the full source image unless a region has already been set. */
        public Builder image(Identifier value) {
            this.imageId = Objects.requireNonNull(value, "value");
            if (imageRegion == null) {
                imageRegion = UiImageRegion.full();
            }
            return this;
        }

        /**
         * Sets the id and region together, replacing any region set earlier.
         */
        public Builder image(Identifier value, UiImageRegion region) {
            this.imageId = Objects.requireNonNull(value, "value");
            this.imageRegion = Objects.requireNonNull(region, "region");
            return this;
        }

        public Builder imageRegion(UiImageRegion value) {
            this.imageRegion = Objects.requireNonNull(value, "value");
            return this;
        }

        public Builder scroll(ScrollSpec value) {
            this.scrollSpec = Objects.requireNonNull(value, "value");
            return this;
        }

        public Builder virtualList(VirtualListSpec value) {
            this.virtualListSpec = Objects.requireNonNull(value, "value");
            return this;
        }

        public Builder preview(PreviewScene value) {
            this.previewScene = Objects.requireNonNull(value, "value");
            return this;
        }

        public Builder action(UiAction value) {
            this.action = Objects.requireNonNull(value, "value");
            return this;
        }

        public Builder presence(PresenceState value) {
            this.presenceState = Objects.requireNonNull(value, "value");
            return this;
        }

        public Builder accessibility(UiAccessibility value) {
            this.accessibility = Objects.requireNonNull(value, "value");
            return this;
        }

        public Builder child(UiNode value) {
            children.add(Objects.requireNonNull(value, "value"));
            return this;
        }

        /**
         * Validation happens only here. Each call builds a new node from the builder's current
         * state, so one builder can produce several nodes.
         */
        public UiNode build() {
            return new UiNode(this);
        }
    }
}
