/*
 * Holds one alias, PREMULTIPLIED, for NativePipeline.GUI_TEXTURED_PREMULTIPLIED_ALPHA.
 */
package dev.sybevex.editor.minecraft.compat;

public final class NativeGuiPipelines
{
	public static final NativePipeline PREMULTIPLIED = NativePipeline.GUI_TEXTURED_PREMULTIPLIED_ALPHA;

	private NativeGuiPipelines()
	{
	}
}
