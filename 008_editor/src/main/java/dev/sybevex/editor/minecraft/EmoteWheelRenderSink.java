/*
 * Declares the hook that accepts one emote wheel GUI segment element.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.GuiElementRenderState;

public interface EmoteWheelRenderSink {
	void sybevex$addEmoteWheelSegment(GuiElementRenderState element);
}
