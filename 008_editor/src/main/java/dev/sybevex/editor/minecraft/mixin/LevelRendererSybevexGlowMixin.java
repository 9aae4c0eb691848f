package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.SybevexGlowPipeline;

import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
abstract class LevelRendererSybevexGlowMixin {
    // Composites the glow once the world has been rendered.
    @Inject(method = "method_22710", at = @At("RETURN"))
    private void sybevex$compositeOwnGlow(final CallbackInfo callback) {
        // RETURN covers every normal return, but the composite is skipped if the render throws.
        SybevexGlowPipeline.finishWorld();
    }

    // Releases the glow resources when the level renderer is closed or reset.
    @Inject(method = {"close", "method_3279"}, at = @At("HEAD"))
    private void sybevex$releaseOwnGlow(final CallbackInfo callback) {
        // Runs at HEAD, before the original releases its own state. Both targets share this hook,
        // so releaseWorld can run more than once.
        SybevexGlowPipeline.releaseWorld();
    }
}
