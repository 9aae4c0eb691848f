/*
 * Lenient readers for class_2487 and class_2499. A missing key, a wrong tag type or an
 * out-of-range index yields the caller's fallback, or a new empty container.
 */
package dev.sybevex.editor.minecraft.compat;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2520;

public final class NativeNbt
{
	private NativeNbt()
	{
	}

	/**
	 * Bounds are checked first, so a negative or too-large index gives null, and null fails every
	 * instanceof test below.
	 */
	private static class_2520 element(class_2499 list, int index)
	{
		return index >= 0 && index < list.size() ? list.method_10534(index) : null;
	}

	public static class_2487 compound(class_2487 tag, String key)
	{
		// The empty compound returned on a miss is not added to tag, so anything written to it is
		// not stored in tag.
		return tag.method_10580(key) instanceof class_2487 compound ? compound : new class_2487();
	}

	public static class_2487 compound(class_2499 tag, int index)
	{
		return element(tag, index) instanceof class_2487 compound ? compound : new class_2487();
	}

	public static class_2499 list(class_2487 tag, String key)
	{
		return tag.method_10580(key) instanceof class_2499 list ? list : new class_2499();
	}

	public static String string(class_2487 tag, String key, String fallback)
	{
		return tag.method_10580(key) instanceof class_2519 text ? text.method_10714() : fallback;
	}

	public static int integer(class_2487 tag, String key, int fallback)
	{
		// Any class_2514 is accepted and read through method_10701, whatever its subtype.
		return tag.method_10580(key) instanceof class_2514 number ? number.method_10701() : fallback;
	}

	public static int integer(class_2499 tag, int index, int fallback)
	{
		return element(tag, index) instanceof class_2514 number ? number.method_10701() : fallback;
	}

	public static double decimal(class_2499 tag, int index, double fallback)
	{
		return element(tag, index) instanceof class_2514 number ? number.method_10697() : fallback;
	}

	public static float floating(class_2499 tag, int index, float fallback)
	{
		return element(tag, index) instanceof class_2514 number ? number.method_10700() : fallback;
	}
}
