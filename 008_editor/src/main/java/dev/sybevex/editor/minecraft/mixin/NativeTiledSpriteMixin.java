package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.compat.NativeTiledSprite;

import net.minecraft.class_1058;
import net.minecraft.class_332;
import net.minecraft.class_8690;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Both handlers pass the fixed color 0xffffffff and take over the whole draw, so callers of these
 * two methods cannot tint the sprite through them.
 */
@Mixin(class_332.class)
abstract class NativeTiledSpriteMixin {
    /**
     * Runs at HEAD and always cancels, so the original tiling body never runs. Every argument is
     * forwarded unchanged to the batched path.
     */
    @Inject(
            method = "method_52712(Lnet/minecraft/class_1058;IIIIIIIIIII)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void sybevex$batchedTile(class_1058 sprite, int x, int y, int z, int width, int height,
                                    int leftOffset, int topOffset, int cropWidth, int cropHeight,
                                    int atlasWidth, int atlasHeight, CallbackInfo callback) {
        NativeTiledSprite.blit(
                (class_332) (Object) this, NativePipeline.GUI_TEXTURED, sprite, x, y, z, width, height,
                leftOffset, topOffset, cropWidth, cropHeight, atlasWidth, atlasHeight, 0xffffffff);
        // Cancel only after the native blit so the original method does not draw the same sprite a
        // second time.
        callback.cancel();
    }

    @Inject(
            method = "method_52713(Lnet/minecraft/class_1058;Lnet/minecraft/class_8690$class_8691;IIIII)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void sybevex$nativeNineSlice(class_1058 sprite, class_8690.class_8691 scaling,
                                        int x, int y, int z, int width, int height, CallbackInfo callback) {
        // Same pattern for nine-slice drawing. The scaling object is passed through as is, and the
        // original method is always skipped.
        NativeBlit.blitNineSlicedSprite(
                (class_332) (Object) this, NativePipeline.GUI_TEXTURED, sprite, scaling, x, y, z, width, height,
                0xffffffff);
        callback.cancel();
    }
}
