/*
 * Wraps method_1507 of class_310 so that SettingsOverlayLifecycle brackets every call.
 * beginTransition receives the incoming screen, and its result is handed to endTransition in a
 * finally block, so the bracket closes even when the original throws. During that call, each
 * method_25432 invocation on a class_437 is skipped whenever SettingsOverlayLifecycle.hold returns
 * true for that screen.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sybevex.editor.minecraft.SettingsOverlayLifecycle;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_310.class)
abstract class GuiSettingsOverlayMixin {
    @WrapMethod(method = "method_1507(Lnet/minecraft/class_437;)V")
    private void sybevex$settingsTransition(final class_437 screen, final Operation<Void> original) {
        final class_437 overlayParent = SettingsOverlayLifecycle.beginTransition(screen);
        try {
            original.call(screen);
        } finally {
            SettingsOverlayLifecycle.endTransition(overlayParent);
        }
    }

    @WrapOperation(
            method = "method_1507(Lnet/minecraft/class_437;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_437;method_25432()V"
            )
    )
    private void sybevex$keepSettingsParent(
            final class_437 parent,
            final Operation<Void> onDisplayed
    ) {
        // hold is asked first, so a held screen never receives method_25432; any other screen gets
        // the original call unchanged.
        if (!SettingsOverlayLifecycle.hold(parent)) {
            onDisplayed.call(parent);
        }
    }
}
