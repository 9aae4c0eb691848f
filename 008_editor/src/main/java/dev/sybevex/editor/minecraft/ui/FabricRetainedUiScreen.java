/*
 * Hosts a retained UiNode tree inside a native screen through a FabricUiHost that the constructor
 * creates. Each frame follows a fixed order: the composition paints the background (blurred parent
 * when a parent exists, otherwise a backdrop blur), then the host renders the retained root, then
 * the native widgets are drawn between two hooks. When retainedCanvas supplies a viewport, the
 * mouse and graphics are mapped into a scaled canvas, and tooltips are held back and drawn last.
 * Input goes to the native handlers first and reaches the host only when they return false.
 * Opening the screen opens the host, and removing it deactivates the host.
 */
package dev.sybevex.editor.minecraft.ui;

import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.MenuUiArtwork;
import dev.sybevex.editor.minecraft.NativeInput;
import dev.sybevex.editor.minecraft.SettingsOverlayLifecycle;
import dev.sybevex.editor.minecraft.compat.GuiGraphicsAccessor;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiTheme;
import dev.sybevex.ui.engine.UiFrame;

import java.util.List;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_8000;

/** Minecraft-owned host for retained UiNodes embedded in normal Screens. */
public abstract class FabricRetainedUiScreen extends class_437 implements NativeBackgroundScreen {
    /**
     * May be null; a non-null parent selects the parent-blurred composition and is where closing
     * the screen returns.
     */
    private final class_437 parent;
    private final FabricUiHost uiHost;
    /**
     * Set only in canvas mode by the tooltip override, and cleared once renderCanvasTooltip draws
     * it at the end of the frame.
     */
    private List<class_5481> canvasTooltip;
    private class_8000 canvasTooltipPositioner;

    protected FabricRetainedUiScreen(class_2561 title, class_437 parent) {
        // With no image resolver or preview delegate, the NONE and NO_OP defaults are used.
        this(title, parent, FabricUiImageResolver.NONE, FabricUiPreviewDelegate.NO_OP);
    }

    protected FabricRetainedUiScreen(
            class_2561 title,
            class_437 parent,
            FabricUiImageResolver imageResolver,
            FabricUiPreviewDelegate previewDelegate) {
        // The title and both callbacks must be non-null; the parent may be null.
        super(Objects.requireNonNull(title, "title"));
        this.parent = parent;
        this.uiHost = FabricUiHost.create(
                class_310.method_1551(), Objects.requireNonNull(imageResolver, "imageResolver"),
                Objects.requireNonNull(previewDelegate, "previewDelegate"));
    }

    protected abstract UiNode retainedRoot();

    protected UiTheme retainedTheme() {
        return FabricUiTheme.defaultTheme();
    }

    protected UiRect retainedViewport() {
        // Covers the whole screen from the origin, using the screen's current width and height.
        return new UiRect(0.0, 0.0, this.field_22789, this.field_22790);
    }

    protected WardrobeUiScale.Viewport retainedCanvas() {
        // Null means no canvas: rendering and tooltips stay in plain GUI coordinates.
        return null;
    }

    protected int retainedScrimArgb() {
        return FabricUiComposition.DEFAULT_SCRIM;
    }

    protected FabricUiComposition retainedComposition() {
        // Called on every render, so each frame builds a new composition. Both branches share the
        // same blur callback, and only the first also draws the parent.
        if (this.parent != null) {
            return FabricUiComposition.parentBlurredOverlay(retainedScrimArgb(), (graphics, mouseX, mouseY, partialTick) ->
                    this.extractParent(graphics, partialTick), blur -> {
                blur.method_51452();
                this.method_57734(class_310.method_1551().method_60646().method_60637(true));
            });
        }
        return FabricUiComposition.backdropBlur(retainedScrimArgb(), blur -> {
            blur.method_51452();
            this.method_57734(class_310.method_1551().method_60646().method_60637(true));
        });
    }

    public final class_437 compositionParent() {
        return parent;
    }

    public boolean preservesCompositionParent() {
        return false;
    }

    /**
     * Settings overlays hand the parent to SettingsOverlayLifecycle at this screen's size.
     * Otherwise the mouse is passed as -1,-1, which lies outside the screen, so the parent shows
     * no hover. A parent that was never opened is first initialised at this screen's size.
     */
    private void extractParent(class_332 graphics, float partialTick) {
        if (parent.field_22787 == null) {
            parent.method_25423(class_310.method_1551(), this.field_22789, this.field_22790);
        }
        if (SettingsOverlayLifecycle.isSettingsOverlay(this)) {
            SettingsOverlayLifecycle.renderParent(parent, this.field_22789, this.field_22790, graphics, partialTick);
        } else {
            parent.method_25394(graphics, -1, -1, partialTick);
        }
    }

    /** Hook called once the retained root has been laid out for this frame. */
    protected void afterRetainedLayout(UiFrame frame) {
    }

    /**
     * Hook for pages with native child widgets. Retained roots are extracted first; native children are
     * extracted afterwards inside the same frame.
     */
    protected void beforeNativeWidgetExtraction(UiFrame frame, class_332 graphics) {
    }

    protected void afterNativeWidgetExtraction(
            class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void method_49589() {
        super.method_49589();
        this.uiHost.open();
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (!SettingsOverlayLifecycle.isSettingsOverlay(this)) {
            // Settings overlays skip the inherited background because their parent is drawn
            // through SettingsOverlayLifecycle.
            super.method_25420(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        FabricUiComposition composition = Objects.requireNonNull(retainedComposition(), "retainedComposition");
        composition.compose(graphics, this.field_22789, this.field_22790, mouseX, mouseY, partialTick);
        // Tell the host whether the backdrop already received the native blur.
        this.uiHost.markBackdropPrecomposed(composition.appliesNativeBlur());

        // In canvas mode the mouse is floored into canvas coordinates, and the graphics are
        // swapped for CanvasGraphics. A pose entry is pushed and then translated and scaled. The
        // finally block pops that entry.
        WardrobeUiScale.Viewport canvas = retainedCanvas();
        if (canvas != null) {
            mouseX = (int) Math.floor(canvas.canvasXCoordinate(mouseX));
            mouseY = (int) Math.floor(canvas.canvasYCoordinate(mouseY));
            graphics = new CanvasGraphics(this.field_22787, graphics, canvas, mouseX, mouseY);
            graphics.method_51448().method_22903();
            NativeGui.translate(graphics, canvas.guiOffsetX(), canvas.guiOffsetY());
            NativeGui.scale(graphics, canvas.renderScale());
        }
        try {
            // The root, viewport and theme are each checked for null before the host renders them
            // with the screen's font and the canvas, which may be null.
            UiFrame frame = this.uiHost.render(
                    Objects.requireNonNull(retainedRoot(), "retainedRoot"),
                    Objects.requireNonNull(retainedViewport(), "retainedViewport"),
                    Objects.requireNonNull(retainedTheme(), "retainedTheme"),
                    graphics, this.field_22793, canvas);
            // This order lets subclasses see the laid-out frame before native widgets are drawn
            // and draw over them afterwards.
            afterRetainedLayout(frame);
            beforeNativeWidgetExtraction(frame, graphics);
            super.method_25394(graphics, mouseX, mouseY, partialTick);
            afterNativeWidgetExtraction(graphics, mouseX, mouseY, partialTick);
            // Only canvas mode queues tooltips; without a canvas the inherited tooltip path has
            // already handled them.
            if (canvas != null) {
                MenuUiArtwork.Scope artworkScope = MenuUiArtwork.pause();
                try {
                    renderCanvasTooltip(graphics, mouseX, mouseY);
                } finally {
                    artworkScope.close();
                }
            }
        } finally {
            // Pops only when the canvas branch pushed, so the pose stack stays balanced even if
            // rendering throws.
            if (canvas != null) {
                graphics.method_51448().method_22909();
            }
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The event is built first and passed to NativeInput.doubleClick before dispatch; the
        // super handler gets the event's coordinates and button.
        NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
        NativeInput.doubleClick(this, event);
        // Native child widgets get the click first; the retained host sees it only when they do
        // not handle it.
        return super.method_25402(event.x(), event.y(), event.button()) || this.uiHost.mouseClicked(event);
    }

    @Override
    public boolean method_25401(
            double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolls follow the same order: native handlers first, then the host.
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)
                || this.uiHost.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25404(int key, int scancode, int modifiers) {
        NativeInput.KeyEvent event = new NativeInput.KeyEvent(key, scancode, modifiers);
        // Key presses go native first, then to the host.
        return super.method_25404(event.key(), event.scancode(), event.modifiers()) || this.uiHost.keyPressed(event);
    }

    @Override
    public boolean method_16803(int key, int scancode, int modifiers) {
        NativeInput.KeyEvent event = new NativeInput.KeyEvent(key, scancode, modifiers);
        // Key releases follow the same native-then-host order.
        return super.method_16803(event.key(), event.scancode(), event.modifiers())
                || this.uiHost.keyReleased(event);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        NativeInput.CharacterEvent event = NativeInput.character(this, chr, modifiers);
        // A null event from NativeInput.character is treated as consumed, so neither the native
        // handlers nor the host sees it.
        if (event == null) {
            return true;
        }
        // NativeInput.characters feeds the event to the super handler through the lambda; the host
        // gets it only if that returns false.
        return NativeInput.characters((native_char, native_modifiers) ->
                super.method_25400(native_char, native_modifiers), event) || this.uiHost.charTyped(event);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        this.uiHost.tick();
    }

    @Override
    public void method_25419() {
        // With a parent, closing switches the client back to that parent instead of running the
        // inherited close.
        if (parent != null) {
            this.field_22787.method_1507(parent);
        } else {
            super.method_25419();
        }
    }

    @Override
    public void method_25432() {
        // The host is deactivated inside try so the inherited removal still runs if deactivation
        // throws.
        try {
            this.uiHost.deactivate();
        } finally {
            super.method_25432();
        }
    }

    protected final class_437 parentScreen() { return parent; }

    protected final FabricUiHost retainedHost() {
        return uiHost;
    }

    @Override
    public void method_47942(
            List<class_5481> components,
            class_8000 positioner,
            boolean hasMoreComponents) {
        // Without a canvas, tooltips take the inherited path at once.
        if (retainedCanvas() == null) {
            super.method_47942(components, positioner, hasMoreComponents);
            return;
        }
        // Only the first tooltip of a frame is kept, unless a later request passes
        // hasMoreComponents, which replaces it.
        if (this.canvasTooltip == null || hasMoreComponents) {
            this.canvasTooltip = components;
            this.canvasTooltipPositioner = positioner;
        }
    }

    private void renderCanvasTooltip(class_332 graphics, int mouseX, int mouseY) {
        if (this.canvasTooltip == null) {
            return;
        }
        List<class_5481> components = this.canvasTooltip;
        class_8000 positioner = this.canvasTooltipPositioner;
        // Cleared before drawing, so each queued tooltip is drawn at most once.
        this.canvasTooltip = null;
        this.canvasTooltipPositioner = null;
        graphics.method_51452();
        // This scope nests inside the one opened around this call in the render method.
        try (MenuUiArtwork.Scope artworkScope = MenuUiArtwork.pause()) {
            graphics.method_51436(this.field_22793, components, positioner, mouseX, mouseY);
            graphics.method_51452();
        }
    }

    /** Graphics sized to the canvas; scissor calls go through NativeScissor and scissor checks map back to GUI space. */
    private static final class CanvasGraphics extends class_332 implements NativeScissor.Target {
        /**
         * Never null in this file, because render creates CanvasGraphics only when a canvas
         * exists.
         */
        private final WardrobeUiScale.Viewport canvas;

        private CanvasGraphics(
                class_310 minecraft, class_332 source, WardrobeUiScale.Viewport canvas, int mouseX, int mouseY) {
            // Reuses the source graphics' buffer source, read through GuiGraphicsAccessor, instead
            // of creating its own.
            super(minecraft, ((GuiGraphicsAccessor) source).sybevex$bufferSource());
            this.canvas = canvas;
            // Multiplies in the source's current pose matrix, so drawing starts from the source's
            // transform before the canvas translate and scale.
            this.method_51448().method_34425(source.method_51448().method_23760().method_23761());
        }

        @Override public int method_51421() {
            // Reports the canvas size in place of the GUI size, so layout inside the canvas sees
            // canvas dimensions.
            return canvas == null ? super.method_51421() : canvas.canvasWidth();
        }

        @Override public int method_51443() {
            return canvas == null ? super.method_51443() : canvas.canvasHeight();
        }

        @Override public void method_44379(int left, int top, int right, int bottom) {
            // Scissor requests are routed to NativeScissor with this object as the target.
            NativeScissor.enable(this, left, top, right, bottom);
        }

        @Override public void sybevex$enableGuiScissor(int left, int top, int right, int bottom) {
            // Calls the inherited scissor directly; calling the overridden method here would
            // re-enter NativeScissor.enable without end.
            super.method_44379(left, top, right, bottom);
        }

        @Override public boolean method_58135(int mouseX, int mouseY) {
            // The mouse arrives in canvas coordinates, so it is mapped back to GUI coordinates and
            // floored before the inherited check.
            return super.method_58135(
                    (int) Math.floor(canvas.guiXCoordinate(mouseX)),
                    (int) Math.floor(canvas.guiYCoordinate(mouseY)));
        }
    }
}
