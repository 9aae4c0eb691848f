/*
 * Gives SybevexUpdateManager a chance to hold back a server connection at the head of
 * class_412.method_36877, handing it a lambda that repeats the same call with the same arguments.
 */
package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.fabric.SybevexUpdateManager;

import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_9112;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the update manager defer a server join before the connect screen is opened; the deferred
 * join repeats the same call.
 */
@Mixin(class_412.class)
abstract class ConnectScreenUpdateMixin {
    @Inject(
        method = "method_36877",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void sybevex$updateBeforeConnecting(
        class_437 parent,
        class_310 client,
        class_639 address,
        class_642 info,
        boolean quickPlay,
        class_9112 cookieStorage,
        CallbackInfo callback
    ) {
        // The lambda calls method_36877 again, which re-enters this hook, so the deferred join
        // proceeds only if deferJoin returns false on that pass.
        if (SybevexUpdateManager.deferJoin(
            () -> class_412.method_36877(
                parent,
                client,
                address,
                info,
                quickPlay,
                cookieStorage
            )
        )) {
            // When the manager takes the join, the whole vanilla method is skipped; a false result
            // lets it run now.
            callback.cancel();
        }
    }
}
