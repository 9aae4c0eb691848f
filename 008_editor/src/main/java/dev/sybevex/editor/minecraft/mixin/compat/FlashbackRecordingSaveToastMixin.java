/*
 * When Flashback's static finishRecordingReplay returns, asks FlashbackArchiveEvents to show any
 * pending save toast; the returned path is ignored, and require = 0 makes the hook optional.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import dev.sybevex.editor.fabric.FlashbackArchiveEvents;

import java.nio.file.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com/moulberry/flashback/Flashback", remap = false)
abstract class FlashbackRecordingSaveToastMixin {

    @Inject(method = "finishRecordingReplay", at = @At("RETURN"), require = 0)
    private static void sybevex$showSaveResult(CallbackInfoReturnable<Path> callback) {
        FlashbackArchiveEvents.showPendingSaveToast();
    }
}
