/*
 * Names six pipelines and turns each into a class_1921 for a texture, given either as a class_2960
 * through apply or as a raw texture id through texture. Apart from GUI through apply, each result
 * is a PaintType whose setup binds the texture to sampler 0 unless the pipeline is GUI. Its
 * teardown undoes the setup steps in reverse order.
 */
package dev.sybevex.editor.minecraft.compat;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Function;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4668;
import net.minecraft.class_757;

public enum NativePipeline implements Function<class_2960, class_1921>
{
	GUI,
	GUI_TEXTURED,
	GUI_TEXTURED_PREMULTIPLIED_ALPHA,
	ADDITIVE_PARTICLE,
	BLENDED_PARTICLE,
	TRANSLUCENT_PARTICLE;

	public boolean isCull()
	{
		// Only ADDITIVE_PARTICLE reports culling.
		return this == ADDITIVE_PARTICLE;
	}

	@Override
	public class_1921 apply(class_2960 texture)
	{
		if (this == GUI) {
			return class_1921.method_51784();
		}
		return new PaintType(this, () -> RenderSystem.setShaderTexture(0, texture));
	}

	class_1921 texture(int texture)
	{
		return new PaintType(this, () -> RenderSystem.setShaderTexture(0, texture));
	}

	private static final class PaintType extends class_1921
	{
		private static final class_4668.class_5942 NATIVE_TEXTURE_SHADER = new class_4668.class_5942(class_757::method_34543);

		PaintType(NativePipeline pipeline, Runnable texture)
		{
			// GUI uses field_1576 and field_44817 with no texture bound; the other pipelines use
			// field_1575 and NATIVE_TEXTURE_SHADER. All of them share mode field_27382 and a
			// buffer size of 1536.
			super("sybevex_gui_paint", pipeline == GUI ? class_290.field_1576 : class_290.field_1575, class_293.class_5596.field_27382, 1536, false, false, () -> {
				(pipeline == GUI ? field_44817 : NATIVE_TEXTURE_SHADER).method_23516();
				if (pipeline != GUI) {
					texture.run();
				}
				field_21370.method_23516();
				if (pipeline == GUI_TEXTURED_PREMULTIPLIED_ALPHA) {
					// Sets premultiplied blending: the source counts at full weight and the
					// destination is scaled by 1 − source alpha. For example, red 0.5 at alpha 0.5
					// drawn over white gives red 1.0 and green 0.5.
					RenderSystem.blendFuncSeparate(GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA, GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
				}
				field_21348.method_23516();
				field_21345.method_23516();
			}, () -> {
				field_21345.method_23518();
				field_21348.method_23518();
				field_21370.method_23518();
				(pipeline == GUI ? field_44817 : NATIVE_TEXTURE_SHADER).method_23518();
			});
		}
	}
}
