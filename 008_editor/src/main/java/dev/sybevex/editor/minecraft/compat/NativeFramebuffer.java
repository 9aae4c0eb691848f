/*
 * Field initializers read the framebuffer bindings and scissor flag before the constructor reads
 * the viewport and scissor box, all from the current GL context. So an instance must be created
 * and closed on a thread with that context. The static scissor helper converts the live box from
 * window pixels into GUI coordinates.
 */
package dev.sybevex.editor.minecraft.compat;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/** Saves the framebuffer bindings, viewport and scissor state, and restores them on close. */
public final class NativeFramebuffer implements AutoCloseable {
    private final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    private final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    private final int[] viewport = new int[4];
    private final int[] scissor = new int[4];
    private final boolean enabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);

    public NativeFramebuffer() {
        try(MemoryStack stack = MemoryStack.stackPush()) {
            final IntBuffer values = stack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, values);
            values.get(viewport);
            // clear resets the position after the first read so the same four-int buffer can take
            // the scissor box.
            values.clear();
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, values);
            values.get(scissor);
        }
    }

    /** Returns the current GL scissor box in GUI coordinates, or null when scissoring is disabled. */
    public static net.minecraft.class_8030 scissor() {
        if(!GL11.glIsEnabled(GL11.GL_SCISSOR_TEST))
            return null;
        try(MemoryStack stack = MemoryStack.stackPush()) {
            final IntBuffer values = stack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, values);
            final var window = net.minecraft.class_310.method_1551().method_22683();
            final double scale = window.method_4495();
            // GL's scissor y counts from the bottom, so it is flipped against window.method_4506()
            // before scaling. For example, scale 2, method_4506() 480 and box (10, 100, 50, 40)
            // give (5, 170, 25, 20). The origin is floored and the size ceiled.
            return new net.minecraft.class_8030((int) Math.floor(values.get(0) / scale),
                    (int) Math.floor((window.method_4506() - values.get(1) - values.get(3)) / scale),
                    (int) Math.ceil(values.get(2) / scale), (int) Math.ceil(values.get(3) / scale));
        }
    }

    @Override public void close() {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        // Re-enables the saved box only if scissoring was on at construction; otherwise it turns
        // scissoring off, whatever ran in between.
        if(enabled)
            RenderSystem.enableScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
        else
            RenderSystem.disableScissor();
    }
}
