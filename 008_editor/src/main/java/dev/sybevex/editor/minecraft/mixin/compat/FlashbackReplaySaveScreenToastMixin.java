/*
 * Shows any pending save toast once SaveReplayScreen.saveReplay returns normally, like the hook on
 * finishRecordingReplay; require = 0 keeps the hook optional.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import dev.sybevex.editor.fabric.FlashbackArchiveEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com/moulberry/flashback/screen/SaveReplayScreen", remap = false)
abstract class FlashbackReplaySaveScreenToastMixin {

    @Inject(method = "saveReplay", at = @At("RETURN"), require = 0)
    private void sybevex$showSaveResult(CallbackInfo callback) {
        FlashbackArchiveEvents.showPendingSaveToast();
    }
}
