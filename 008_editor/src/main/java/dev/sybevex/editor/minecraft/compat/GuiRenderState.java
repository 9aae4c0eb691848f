/*
 * Either draws GUI elements at once or queues them. With a graphics object, each visible element
 * is offered to NativeGuiBatch or drawn immediately. Without one, elements are queued, and render
 * draws them in order, clearing depth at each recorded stratum start. Pictures are only stored and
 * handed to consumers.
 */
package dev.sybevex.editor.minecraft.compat;

import dev.sybevex.editor.minecraft.MenuUiArtwork;
import dev.sybevex.editor.minecraft.NativeGuiBatch;
import dev.sybevex.editor.minecraft.WardrobePreviewBatchState;

import java.util.function.Consumer;

public final class GuiRenderState {
    private final java.util.List<GuiElementRenderState> elements = new java.util.ArrayList<>();
    /**
     * Element indices where a new stratum begins; the set absorbs a repeated index.
     */
    private final java.util.Set<Integer> strata = new java.util.HashSet<>();
    private final java.util.List<WardrobePreviewBatchState> pictures = new java.util.ArrayList<>();
    private final net.minecraft.class_332 graphics;

    public enum TraverseRange { BEFORE_BLUR, AFTER_BLUR, ALL }

    public GuiRenderState() { graphics = null; }
    public GuiRenderState(final net.minecraft.class_332 graphics) { this.graphics = graphics; }

    public void submitGuiElement(final GuiElementRenderState element) {
        // Skip elements whose scissor area is empty or does not intersect their bounds.
        final var visible = element.scissorArea();
        final var bounds = element.bounds();
        if(visible != null && (visible.comp_1196() <= 0 || visible.comp_1197() <= 0
                || (bounds != null && bounds.method_49701(visible) == null)))
            return;
        if(graphics == null)
            elements.add(element);
        else {
            // Runs before the defer check, so it also runs for elements that NativeGuiBatch takes.
            graphics.method_51452();
            if(NativeGuiBatch.defer(element))
                return;
            MenuUiArtwork.submitted(element);
            // try-with-resources closes the pause scope even if drawing throws.
            try(MenuUiArtwork.Scope ignored = MenuUiArtwork.pause()) {
                NativeGui.draw(element);
            }
        }
    }
    public void submitBlitToCurrentLayer(final GuiElementRenderState element) { submitGuiElement(element); }
    public void nextStratum() { if(graphics != null) NativeGui.nextStratum(graphics); else strata.add(elements.size()); }

    public void forEachElement(final Consumer<GuiElementRenderState> action, final TraverseRange range) {
        // BEFORE_BLUR and ALL both visit every queued element, and AFTER_BLUR visits none. In
        // immediate mode the list stays empty.
        if(range != TraverseRange.AFTER_BLUR) elements.forEach(action);
    }

    public void render() {
        for(int i = 0; i < elements.size(); ++i) {
            // Two nextStratum calls with no element between give one clear, and a boundary after
            // the last element never triggers.
            if(strata.contains(i)) NativeGui.clearDepth();
            NativeGui.draw(elements.get(i));
        }
    }

    public void submitPicture(final WardrobePreviewBatchState state) { pictures.add(state); }
    public void forEachPictureInPicture(final Consumer<Object> consumer) { pictures.forEach(consumer); }
}
