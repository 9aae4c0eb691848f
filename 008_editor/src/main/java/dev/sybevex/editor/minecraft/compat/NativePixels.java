/*
 * Converts between callers' ARGB ints and the byte order class_1011 uses, by swapping the red and
 * blue bytes on reads and writes; setAbgr skips the swap.
 */
package dev.sybevex.editor.minecraft.compat;

import net.minecraft.class_1011;

public final class NativePixels
{
	private NativePixels()
	{
	}

	private static int swapRedBlue(int color)
	{
		// Swaps bytes 0 and 2 and keeps bytes 1 and 3, so 0x80112233 becomes 0x80332211; applying
		// it twice restores the input.
		return color & 0xFF00FF00 | (color & 0xFF) << 16 | (color >>> 16 & 0xFF);
	}

	public static int get(class_1011 image, int x, int y)
	{
		return swapRedBlue(image.method_4315(x, y));
	}

	public static void set(class_1011 image, int x, int y, int argb)
	{
		image.method_4305(x, y, swapRedBlue(argb));
	}

	public static void setAbgr(class_1011 image, int x, int y, int abgr)
	{
		image.method_4305(x, y, abgr);
	}

	public static void fill(class_1011 target, int x, int y, int width, int height, int argb)
	{
		target.method_4326(x, y, width, height, swapRedBlue(argb));
	}

	public static int[] pixels(class_1011 image)
	{
		// The array returned by method_48463 is converted in place.
		int[] pixels = image.method_48463();
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = swapRedBlue(pixels[i]);
		}
		return pixels;
	}
}
