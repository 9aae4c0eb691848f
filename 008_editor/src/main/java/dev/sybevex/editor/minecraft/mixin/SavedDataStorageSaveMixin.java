package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.NativeWardrobeServer;

import net.minecraft.class_26;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_26.class)
abstract class SavedDataStorageSaveMixin {
    /**
     * Same thread guard as the other wardrobe save hooks: on a thread owned by
     * NativeWardrobeServer this save is skipped.
     */
    @Inject(method = "method_125()V", at = @At("HEAD"), cancellable = true)
    private void sybevex$discardWardrobeSavedData(CallbackInfo callback) {
        if (NativeWardrobeServer.ownsCurrentThread()) {
            callback.cancel();
        }
    }
}
