/*
 * NativeBlit casts class_332 graphics to this to reach their GuiRenderState.
 */
package dev.sybevex.editor.minecraft.compat;

public interface GuiGraphicsAccessor {
    GuiRenderState sybevex$renderState();
    net.minecraft.class_4597.class_4598 sybevex$bufferSource();
}
