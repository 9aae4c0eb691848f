/*
 * After the Recorder's finish method returns, passes the recorder instance and the returned path
 * to FlashbackArchiveEvents.finish; require = 0 lets loading continue if the hook finds no match.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import dev.sybevex.editor.fabric.FlashbackArchiveEvents;

import java.nio.file.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com/moulberry/flashback/record/Recorder", remap = false)
abstract class FlashbackRecorderFinishMixin {

    @Inject(method = "finish", at = @At("RETURN"), require = 0)
    private void sybevex$finishArchiveEvents(CallbackInfoReturnable<Path> callback) {
        FlashbackArchiveEvents.finish(this, callback.getReturnValue());
    }
}
