/*
 * Offers two texture filter choices, each carrying its GL11 constant in gl.
 */
package dev.sybevex.editor.minecraft.compat;

import org.lwjgl.opengl.GL11;

public enum NativeTextureFilter
{
	NEAREST(GL11.GL_NEAREST),
	LINEAR(GL11.GL_LINEAR);

	final int gl;

	NativeTextureFilter(int gl)
	{
		this.gl = gl;
	}
}
