package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.NativeWardrobeServer;

import net.minecraft.class_3222;
import net.minecraft.class_3324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3324.class)
abstract class PlayerListSaveMixin {
    /**
     * Unlike the thread checks in the other save hooks, this decides by whether the wardrobe
     * server owns the player's level's server.
     */
    @Inject(method = "method_14577(Lnet/minecraft/class_3222;)V", at = @At("HEAD"), cancellable = true)
    private void sybevex$discardWardrobePlayerSave(class_3222 player, CallbackInfo callback) {
        if (NativeWardrobeServer.owns(player.method_37908().method_8503())) {
            callback.cancel();
        }
    }
}
