/*
 * The current screen is read from class_310.method_1551().field_1755 on each draw, so cancellation
 * follows screen changes as they happen. require = 0 lets loading go on when Essential or either
 * class is absent, and @Coerce accepts the draw argument whatever its type.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import dev.sybevex.editor.minecraft.TitleScreenPlayerDisplay;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels Essential's player draw on screens where Sybevex replaces the title-screen player display.
 */
@Pseudo
@Mixin(
    targets = {
        "gg/essential/gui/common/UI3DPlayer",
        "gg/essential/gui/common/EmulatedUI3DPlayer"
    },
    priority = 2000,
    remap = false
)
abstract class EssentialTitleScreenPlayerMixin {
    @Inject(method = "draw", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void sybevex$replaceEssentialTitlePlayer(@Coerce Object graphics, CallbackInfo callback) {
        if (TitleScreenPlayerDisplay.replacesEssentialDisplay(class_310.method_1551().field_1755)) {
            callback.cancel();
        }
    }
}
