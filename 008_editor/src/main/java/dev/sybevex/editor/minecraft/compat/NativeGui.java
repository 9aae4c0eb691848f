/*
 * Static helpers for drawing through class_332: they turn its 4x4 pose into a 2D affine matrix,
 * change that pose, place vertices with it, clear depth, blur, and draw a GuiElementRenderState by
 * building and submitting a mesh. One static output slot is shared by every caller. output(target)
 * swaps a new value into that slot and returns the old one so the caller can restore it. draw
 * saves the shader color and reapplies it in a finally block, so a draw that fails still leaves
 * the color as it was.
 */
package dev.sybevex.editor.minecraft.compat;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.editor.minecraft.NativeGuiBatch;
import dev.sybevex.editor.minecraft.SettingsOverlayLifecycle;

import net.minecraft.class_1041;
import net.minecraft.class_1921;
import net.minecraft.class_276;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_8030;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

public final class NativeGui
{
	/**
	 * A single static slot shared by all callers, not one per thread; it is null until it is first
	 * set.
	 */
	private static class_276 output;

	private NativeGui()
	{
	}

	public static class_276 output()
	{
		return output;
	}

	/**
	 * Returns the previous target so a caller that draws into another target can put the old one
	 * back afterwards.
	 */
	public static class_276 output(class_276 target)
	{
		class_276 previous = NativeGui.output;
		NativeGui.output = target;
		return previous;
	}

	/**
	 * Keeps only the x/y terms: m00, m01, m10 and m11 form the linear part and m30, m31 the
	 * translation, while z and perspective terms are dropped. A translation of (5,3) with scale 2
	 * gives (2,0,0,2,5,3).
	 */
	public static Matrix3x2f pose2d(class_332 graphics)
	{
		Matrix4f m = graphics.method_51448().method_23760().method_23761();
		return new Matrix3x2f(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31());
	}

	public static void translate(class_332 graphics, float x, float y)
	{
		class_4587 stack = graphics.method_51448();
		stack.method_46416(x, y, 0.0F);
	}

	public static void scale(class_332 graphics, float x, float y)
	{
		class_4587 stack = graphics.method_51448();
		stack.method_22905(x, y, 1.0F);
	}

	public static void scale(class_332 graphics, float factor)
	{
		scale(graphics, factor, factor);
	}

	public static void rotate(class_332 graphics, float angle)
	{
		graphics.method_51448().method_22907(new Quaternionf().rotationZ(angle));
	}

	/**
	 * The depth buffer is cleared here only when NativeGuiBatch.boundary(false) returns false.
	 */
	public static void nextStratum(class_332 graphics)
	{
		graphics.method_51452();
		if (!NativeGuiBatch.boundary(false)) {
			clearDepth();
		}
	}

	/**
	 * A glClear of the depth buffer obeys both the scissor test and the depth write mask, so both
	 * are opened up first. The previous mask and clear value are read beforehand and restored in
	 * the finally block.
	 */
	public static void clearDepth()
	{
		boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		double clearValue = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
		try (NativeFramebuffer framebuffer = new NativeFramebuffer()) {
			RenderSystem.disableScissor();
			RenderSystem.depthMask(true);
			RenderSystem.clearDepth(1.0D);
			GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
		} finally {
			RenderSystem.clearDepth(clearValue);
			RenderSystem.depthMask(depthMask);
		}
	}

	public static void blur(class_332 graphics)
	{
		graphics.method_51452();
		blur();
	}

	public static void blur()
	{
		if (SettingsOverlayLifecycle.defersBlur()) {
			return;
		}
		try (NativeFramebuffer framebuffer = new NativeFramebuffer()) {
			class_310.method_1551().method_22940().method_23000().method_22993();
			// A true result from boundary(true) stops before the final call on field_1773.
			if (NativeGuiBatch.boundary(true)) {
				return;
			}
			class_310.method_1551().field_1773.method_57796(class_310.method_1551().method_60646().method_60637(true));
		}
	}

	public static class_8030 scissor()
	{
		return NativeFramebuffer.scissor();
	}

	/**
	 * Applies the affine pose: with scale 2 and translation (5,3), the point (1,1) lands at (7,5);
	 * z is always 0.
	 */
	public static class_4588 vertex(class_4588 consumer, Matrix3x2f pose, float x, float y)
	{
		return consumer.method_22912(pose.m00() * x + pose.m10() * y + pose.m20(), pose.m01() * x + pose.m11() * y + pose.m21(), 0.0F);
	}

	public static void draw(GuiElementRenderState state)
	{
		TextureSetup setup = state.textureSetup();
		class_1921 type = setup.renderType(state.pipeline());
		// The color is snapshotted before setup.applyColor so that finally can reset the shader
		// color even if drawing throws.
		float[] color = RenderSystem.getShaderColor().clone();
		try (NativeFramebuffer framebuffer = new NativeFramebuffer(); class_9799 bytes = new class_9799(1536); NativeTextureSampling.Scope sampling = setup.bind()) {
			class_8030 clip = state.scissorArea();
			if (clip != null) {
				class_1041 window = class_310.method_1551().method_22683();
				// Converts the GUI-unit clip to pixels: left is floored, sizes are ceiled, and y
				// is measured from method_4506() because GL's scissor origin is bottom-left. With
				// scale 2, a left of 10.4 gives x = 20.
				double scale = window.method_4495();
				RenderSystem.enableScissor((int) Math.floor(clip.method_49620() * scale), window.method_4506() - (int) Math.ceil(clip.method_49619() * scale), (int) Math.ceil(clip.comp_1196() * scale), (int) Math.ceil(clip.comp_1197() * scale));
			} else {
				// With no clip the scissor is disabled, so one left over from earlier drawing does
				// not cut this draw.
				RenderSystem.disableScissor();
			}
			setup.applyColor();
			class_287 vertices = new class_287(bytes, type.method_23033(), type.method_23031());
			state.buildVertices(vertices);
			class_9801 mesh = vertices.method_60794();
			// A null mesh means no vertices were built, so nothing is drawn.
			if (mesh != null) {
				type.method_60895(mesh);
			}
		} finally {
			RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
		}
	}
}
