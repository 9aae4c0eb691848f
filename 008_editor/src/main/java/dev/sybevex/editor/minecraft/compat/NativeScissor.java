/*
 * Sets a scissor rectangle given in local GUI coordinates by first mapping it through the current
 * pose.
 */
package dev.sybevex.editor.minecraft.compat;

import net.minecraft.class_332;
import net.minecraft.class_3532;

import org.joml.Matrix4f;

public final class NativeScissor
{
	private NativeScissor()
	{
	}

	public static void enable(class_332 target, int left, int top, int right, int bottom)
	{
		// Only the two corners go through the affine part. A translation of (10,20) with scale 2
		// maps left 0, top 0, right 5, bottom 5 to the corners (10,20) and (20,30).
		Matrix4f pose = target.method_51448().method_23760().method_23761();
		float x0 = pose.m00() * left + pose.m10() * top + pose.m30();
		float y0 = pose.m01() * left + pose.m11() * top + pose.m31();
		float x1 = pose.m00() * right + pose.m10() * bottom + pose.m30();
		float y1 = pose.m01() * right + pose.m11() * bottom + pose.m31();
		int x = class_3532.method_15375(x0);
		int y = class_3532.method_15375(y0);
		// Targets that implement Target get their own hook; any other target falls back to
		// method_44379 with the same rounded rectangle.
		if (target instanceof Target raw) {
			// Right and bottom are the rounded width and height added to the rounded origin.
			raw.sybevex$enableGuiScissor(x, y, x + class_3532.method_15375(x1 - x0), y + class_3532.method_15375(y1 - y0));
		} else {
			target.method_44379(x, y, x + class_3532.method_15375(x1 - x0), y + class_3532.method_15375(y1 - y0));
		}
	}

	public interface Target
	{
		void sybevex$enableGuiScissor(int left, int top, int right, int bottom);
	}
}
