/*
 * Builds and applies 2D texture sampling state, meaning the min and mag filters and the S and T
 * wrap modes, for one texture id. A Binding holds the id with those four values; clamp and repeat
 * build one from a filter, and current reads one back from GL. apply binds the target on unit 0,
 * snapshots its present values, writes the new ones, and then restores the caller's bound texture
 * and active unit. The Scope it returns writes the snapshot back in the same way, so each apply
 * should be closed once the draw that needs it is finished.
 */
package dev.sybevex.editor.minecraft.compat;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;

/** Captures and safely installs the four texture-state fields consumed by Minecraft's texture work. */
public final class NativeTextureSampling {
    private NativeTextureSampling() {}

    /**
     * u and v hold the wrap modes for the S and T axes, and min and mag hold the filter values as
     * GL enums.
     */
    public record Binding(int texture, int min, int mag, int u, int v) {}

    /**
     * Redeclaring close without a checked exception lets try-with-resources use a Scope without a
     * catch block.
     */
    public interface Scope extends AutoCloseable { @Override void close(); }

    /**
     * The same filter.gl value is used for both minification and magnification.
     */
    public static Binding clamp(int texture, NativeTextureFilter filter) {
        return new Binding(texture, filter.gl, filter.gl,
            GL12.GL_CLAMP_TO_EDGE, GL12.GL_CLAMP_TO_EDGE);
    }

    public static Binding repeat(int texture, NativeTextureFilter filter) {
        return new Binding(texture, filter.gl, filter.gl,
            GL11.GL_REPEAT, GL11.GL_REPEAT);
    }

    /** Captures state only; the caller's binding is always restored. */
    public static Binding current(int texture) {
        // Unlike apply, this binds on whichever texture unit is already active, so that unit's
        // binding is briefly replaced.
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            RenderSystem.bindTexture(texture);
            return bound(texture);
        } finally {
            RenderSystem.bindTexture(previous);
        }
    }

    /**
     * Reads the texture bound to GL_TEXTURE_2D on the active unit, so callers must bind the target
     * first.
     */
    private static Binding bound(int texture) {
        return new Binding(texture,
            GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER),
            GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER),
            GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S),
            GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T));
    }

    public static Scope apply(Binding binding) {
        // The active unit is saved and unit 0 selected so that the binds below change unit 0 and
        // the caller's unit can be restored afterwards.
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        RenderSystem.bindTexture(binding.texture());
        // The snapshot is taken before install, so the Scope can put back exactly what the texture
        // had.
        Binding previous = bound(binding.texture());
        install(binding);
        // Texture parameters belong to the texture object, so the new values stay in effect after
        // the previous texture is rebound.
        RenderSystem.bindTexture(previousTexture);
        RenderSystem.activeTexture(active);
        return () -> {
            int drawActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            int drawTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            // previous.texture() is binding.texture(), so closing rewrites the same texture even
            // if other textures were bound in between.
            RenderSystem.bindTexture(previous.texture());
            install(previous);
            RenderSystem.bindTexture(drawTexture);
            RenderSystem.activeTexture(drawActive);
        };
    }

    /**
     * Writes to whatever texture is bound to GL_TEXTURE_2D on the active unit, so callers bind the
     * target first.
     */
    private static void install(Binding binding) {
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, binding.min());
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, binding.mag());
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, binding.u());
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, binding.v());
    }
}
