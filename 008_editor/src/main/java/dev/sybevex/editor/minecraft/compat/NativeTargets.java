/*
 * GL helpers for class_276 targets: clearing them, blitting full-size color between them, and
 * reading pixels back into a class_1011 that the caller owns.
 */
package dev.sybevex.editor.minecraft.compat;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Consumer;

import net.minecraft.class_1011;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class NativeTargets
{
	private NativeTargets()
	{
	}

	public static void clear(class_276 target)
	{
		// The scissor is switched off first so a rectangle left by earlier drawing cannot limit
		// the clear.
		RenderSystem.disableScissor();
		target.method_1236(0.0F, 0.0F, 0.0F, 0.0F);
		target.method_1230(class_310.field_1703);
		target.method_1235(true);
	}

	public static void copy(class_276 source, class_276 target)
	{
		try (NativeFramebuffer ignored = new NativeFramebuffer()) {
			RenderSystem.disableScissor();
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.field_1476);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.field_1476);
			// Copies the whole source to the whole target, color only, with nearest filtering; a
			// 100×50 source copied into 200×100 doubles each pixel.
			GL30.glBlitFramebuffer(0, 0, source.field_1482, source.field_1481, 0, 0, target.field_1482, target.field_1481, GL30.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
		}
	}

	public static class_1011 read(class_276 target, boolean opaque)
	{
		// Long arithmetic avoids int overflow. The cap is 16,777,216 pixels, so 4096×4096 passes
		// and 4097×4096 fails.
		if (target.field_1482 < 1 || target.field_1481 < 1 || (long) target.field_1482 * (long) target.field_1481 > 1 << 24) {
			throw new IllegalArgumentException("Readback exceeds the pixel budget");
		}
		int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		class_1011 image = new class_1011(target.field_1482, target.field_1481, false);
		try {
			// The previous 2D texture binding is restored in finally. On failure the image is
			// closed before the exception is rethrown.
			RenderSystem.bindTexture(target.method_30277());
			image.method_4327(0, opaque);
			image.method_4319();
			return image;
		} catch (RuntimeException failure) {
			image.close();
			throw failure;
		} finally {
			RenderSystem.bindTexture(previous);
		}
	}

	public static void screenshot(class_276 target, Consumer<class_1011> callback)
	{
		// The callback receives the image and must close it; if read fails, the exception is
		// thrown before the callback runs.
		callback.accept(read(target, true));
	}
}
