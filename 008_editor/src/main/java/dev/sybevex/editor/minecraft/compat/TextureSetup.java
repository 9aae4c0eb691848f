/*
 * Describes how a GUI element picks its texture and render type. There are three kinds: a shared
 * no-texture instance, a single texture with its sampling Binding, or a captured class_1921
 * together with the shader color. bind, applyColor and renderType each act only on the parts their
 * kind carries.
 */
package dev.sybevex.editor.minecraft.compat;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1921;

/** Neutral atlas texture, original capture, or split texture/sampler state. */
public final class TextureSetup {
    /**
     * Texture -1 marks the absence of a texture, and renderType maps it to
     * class_1921.method_51784().
     */
    private static final TextureSetup NONE = new TextureSetup(-1, null, null, null);
    /**
     * A no-op scope is returned when there is no sampling to install, so callers can always close
     * what bind gives them.
     */
    private static final NativeTextureSampling.Scope UNCHANGED = () -> {};

    private final int texture; private final class_1921 original; private final float[] color;
    /**
     * pipeline and type are a mutable cache for renderType, so the shared NONE instance is also
     * written to.
     */
    private final NativeTextureSampling.Binding sampling; private NativePipeline pipeline;
    private class_1921 type;

    private TextureSetup(int texture, class_1921 original, float[] color, NativeTextureSampling.Binding sampling) {
        this.texture = texture; this.original = original; this.color = color; this.sampling = sampling;
    }

    public static TextureSetup noTexture() { return NONE; }
    /**
     * Reads the texture's present filter and wrap values, so binding it later leaves its sampling
     * as it was.
     */
    public static TextureSetup singleTexture(int texture) { return singleTexture(NativeTextureSampling.current(texture)); }
    public static TextureSetup singleTexture(int texture, NativeTextureFilter filter) {
        return singleTexture(NativeTextureSampling.clamp(texture, filter));
    }
    public static TextureSetup singleTexture(NativeTextureSampling.Binding binding) {
        return new TextureSetup(binding.texture(), null, null, binding);
    }
    /** Preserves Minecraft's current RenderType and shader-color shader uniform. */
    public static TextureSetup captured(class_1921 type) {
        // The shader color is cloned so that later setShaderColor calls cannot change the captured
        // values.
        return new TextureSetup(-1, type, RenderSystem.getShaderColor().clone(), null);
    }

    /** Installs the sampling state; closing the scope restores the previous state. */
    public NativeTextureSampling.Scope bind() {
        return sampling == null ? UNCHANGED : NativeTextureSampling.apply(sampling);
    }
    /**
     * Only captured setups carry a color, so the other kinds leave the shader color untouched.
     */
    public void applyColor() { if (color != null) RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]); }
    public class_1921 renderType(NativePipeline pipeline) {
        if (original != null) return original;
        // The cache is keyed on pipeline identity, so passing a different NativePipeline instance
        // rebuilds the type.
        if (type == null || this.pipeline != pipeline) {
            this.pipeline = pipeline;
            type = texture < 0 ? class_1921.method_51784() : pipeline.texture(texture);
        }
        return type;
    }
}
