package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.SettingsOverlayLifecycle;

import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_437.class)
abstract class ScreenSettingsBlurMixin {
    /**
     * While the settings overlay defers blur, this screen's own blur call is skipped entirely.
     */
    @Inject(method = "method_57734", at = @At("HEAD"), cancellable = true)
    private void sybevex$blurAboveParentLayers(CallbackInfo callback) {
        if (SettingsOverlayLifecycle.defersBlur()) {
            callback.cancel();
        }
    }
}
