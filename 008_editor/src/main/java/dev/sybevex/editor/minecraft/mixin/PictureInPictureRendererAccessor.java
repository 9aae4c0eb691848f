package dev.sybevex.editor.minecraft.mixin;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the texture view a picture-in-picture renderer draws into. */
@Mixin(PictureInPictureRenderer.class)
public interface PictureInPictureRendererAccessor {
    /**
     * Only a getter is exposed, so callers can read the renderer's texture view but never replace
     * it.
     */
    @Accessor("textureView")
    GpuTextureView sybevex$getTextureView();
}
