package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.NativeWardrobeServer;

import net.minecraft.class_5579;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_5579.class)
abstract class PersistentEntitySectionManagerSaveMixin {
    /**
     * Skips the whole method whenever NativeWardrobeServer owns the current thread. Any other
     * thread saves normally.
     */
    @Inject(method = "method_31836()V", at = @At("HEAD"), cancellable = true)
    private void sybevex$discardWardrobeEntitySave(CallbackInfo callback) {
        if (NativeWardrobeServer.ownsCurrentThread()) {
            callback.cancel();
        }
    }
}
