/*
 * Creates class_6367 targets with the given size and depth flag, always passing
 * class_310.field_1703 as the last argument.
 */
package dev.sybevex.editor.minecraft.compat;

import net.minecraft.class_310;
import net.minecraft.class_6367;

public final class NativeTarget extends class_6367
{
	public NativeTarget(String label, int width, int height, boolean depth)
	{
		super(width, height, depth, class_310.field_1703);
	}

	public NativeTarget(int width, int height, boolean depth)
	{
		super(width, height, depth, class_310.field_1703);
	}
}
