/*
 * After ReplayExporter's static export returns, hands the recording folder and the resulting
 * replay file to FlashbackArchiveEvents.attach; the replay name is not used.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import dev.sybevex.editor.fabric.FlashbackArchiveEvents;

import java.nio.file.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com/moulberry/flashback/record/ReplayExporter", remap = false)
abstract class FlashbackReplayExporterMixin {

    @Inject(method = "export", at = @At("RETURN"), require = 0)
    private static void sybevex$attachArchiveEvents(Path recordingFolder,
                                                   Path replayFile,
                                                   String replayName,
                                                   CallbackInfo callback) {
        // A RETURN injection is only reached on a normal return, so if export throws, nothing is
        // attached.
        FlashbackArchiveEvents.attach(recordingFolder, replayFile);
    }
}
