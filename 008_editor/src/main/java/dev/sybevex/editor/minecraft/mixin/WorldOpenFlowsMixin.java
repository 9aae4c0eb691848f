/*
 * Lets the update manager hold back opening a world, and changes the loading screen's message
 * while the wardrobe's temporary world loads. The HEAD hook on method_57784 hands
 * SybevexUpdateManager a runnable that calls the same method again. It cancels the original call
 * when the manager reports that it deferred the join.
 */
package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.fabric.SybevexUpdateManager;
import dev.sybevex.editor.minecraft.WardrobeTemporaryWorld;

import net.minecraft.class_2561;
import net.minecraft.class_7196;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_7196.class)
abstract class WorldOpenFlowsMixin {
    @Inject(method = "method_57784", at = @At("HEAD"), cancellable = true)
    private void sybevex$updateBeforeWorld(
        String levelName,
        Runnable onCancel,
        CallbackInfo callback
    ) {
        // The runnable re-enters method_57784, so this hook runs again on that call; deferJoin has
        // to return false then or the join would be deferred again.
        if (SybevexUpdateManager.deferJoin(() -> ((class_7196) (Object) this).method_57784(levelName, onCancel))) {
            callback.cancel();
        }
    }

    @ModifyArg(
        method = "method_41895",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_424;<init>(Lnet/minecraft/class_2561;)V"
        ),
        index = 0
    )
    private class_2561 sybevex$wardrobeLoadingMessage(class_2561 original) {
        // Only the first constructor argument of class_424 inside method_41895 is replaced;
        // outside wardrobe loading the original text passes through.
        return WardrobeTemporaryWorld.isLoading()
            ? class_2561.method_43470("Loading Wardrobe...")
            : original;
    }
}
