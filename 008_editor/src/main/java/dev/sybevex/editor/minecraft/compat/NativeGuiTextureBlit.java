/*
 * Queues a textured rectangle as a BlitRenderState on class_332's render state rather than drawing
 * it immediately.
 */
package dev.sybevex.editor.minecraft.compat;

import net.minecraft.class_332;

public final class NativeGuiTextureBlit
{
	private NativeGuiTextureBlit()
	{
	}

	/**
	 * Uses clamped sampling with the given filter, the current pose and scissor, and color -1,
	 * which has all bits set; note that u0 and u1 come before v0 and v1.
	 */
	public static void blit(class_332 graphics, int texture, NativeTextureFilter filter, int left, int top, int right, int bottom, float u0, float u1, float v0, float v1)
	{
		((GuiGraphicsAccessor) graphics).sybevex$renderState().submitGuiElement(new BlitRenderState(NativePipeline.GUI_TEXTURED, TextureSetup.singleTexture(NativeTextureSampling.clamp(texture, filter)), NativeGui.pose2d(graphics), left, top, right, bottom, u0, u1, v0, v1, -1, NativeGui.scissor()));
	}
}
