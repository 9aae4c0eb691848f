package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.NativeWardrobeServer;

import net.minecraft.class_3215;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3215.class)
abstract class ServerChunkCacheSaveMixin {
    /**
     * Skips the chunk save, whatever the flush flag, on any thread that NativeWardrobeServer owns.
     */
    @Inject(method = "method_17298(Z)V", at = @At("HEAD"), cancellable = true)
    private void sybevex$discardWardrobeChunkSave(boolean flush, CallbackInfo callback) {
        if (NativeWardrobeServer.ownsCurrentThread()) {
            callback.cancel();
        }
    }
}
