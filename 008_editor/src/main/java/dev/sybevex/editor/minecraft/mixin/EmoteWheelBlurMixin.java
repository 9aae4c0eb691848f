/*
 * Replaces the vanilla menu blur value read inside class_757.method_57796 with the emote wheel's
 * own blur setting from LocalClientSettingsRuntime.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.sybevex.editor.minecraft.EmoteWheelScreen;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;

import net.minecraft.class_310;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_757.class)
abstract class EmoteWheelBlurMixin {
    @ModifyExpressionValue(
        method = "method_57796",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_315;method_57703()I")
    )
    private int sybevex$wheelBackgroundBlur(int vanillaMenuBlur) {
        class_310 client = class_310.method_1551();
        // The override applies only when the current screen is an EmoteWheelScreen and
        // method_18506 is null; in every other case the vanilla value is kept.
        return client.field_1755 instanceof EmoteWheelScreen && client.method_18506() == null
            ? LocalClientSettingsRuntime.emoteWheelBackgroundBlur()
            : vanillaMenuBlur;
    }
}
