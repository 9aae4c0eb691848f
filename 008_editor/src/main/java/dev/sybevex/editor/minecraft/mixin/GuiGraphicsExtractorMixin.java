/*
 * Gives each class_332 instance one lazily created GuiRenderState and routes emote-wheel segments
 * and wardrobe preview batches into it. An accessor exposes the instance's field_44658 buffer
 * source.
 */
package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.EmoteWheelRenderSink;
import dev.sybevex.editor.minecraft.WardrobePreviewBatchSink;
import dev.sybevex.editor.minecraft.WardrobePreviewBatchState;
import dev.sybevex.editor.minecraft.compat.GuiElementRenderState;
import dev.sybevex.editor.minecraft.compat.GuiGraphicsAccessor;
import dev.sybevex.editor.minecraft.compat.GuiRenderState;

import net.minecraft.class_332;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes Minecraft's own immediate-mode UI vertex source and adds the custom
 * primitive list Sybevex elements use alongside vanilla elements.
 */
@Mixin(class_332.class)
abstract class GuiGraphicsExtractorMixin implements EmoteWheelRenderSink, GuiGraphicsAccessor, WardrobePreviewBatchSink {
    /**
     * Stays null until sybevex$renderState is first called; each graphics instance gets its own
     * state, built against that instance.
     */
    @Unique private GuiRenderState sybevex$state;

    /** Reads the buffer source held by this graphics instance. */
    @Override
    @Accessor("field_44658")
    public abstract class_4597.class_4598 sybevex$bufferSource();

    @Override
    public GuiRenderState sybevex$renderState() {
        // Created on first use, so an instance that never receives an emote-wheel segment or
        // wardrobe batch never allocates a state.
        if (sybevex$state == null)
            sybevex$state = new GuiRenderState((class_332)(Object)this);
        return sybevex$state;
    }

    @Override
    public void sybevex$addEmoteWheelSegment(GuiElementRenderState element) {
        sybevex$renderState().submitGuiElement(element);
    }

    @Override
    public void sybevex$addWardrobePreviewBatch(WardrobePreviewBatchState batch) {
        // The batch is attached to this graphics instance before being submitted, so it is bound
        // to the same instance whose state holds it.
        batch.attach((class_332)(Object)this);
        sybevex$renderState().submitPicture(batch);
    }
}
