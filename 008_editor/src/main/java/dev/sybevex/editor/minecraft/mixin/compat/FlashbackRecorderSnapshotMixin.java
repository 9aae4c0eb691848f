/*
 * Adds extra packets to each custom snapshot that Flashback's recorder writes. It feeds them to
 * the snapshot's packet consumer at the head of writeCustomSnapshot, so they come before anything
 * the method writes itself.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import dev.sybevex.editor.fabric.FlashbackCosmeticRecorder;
import dev.sybevex.editor.fabric.FlashbackEmoteRecorder;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;

import java.util.function.Consumer;

import net.minecraft.class_2596;
import net.minecraft.class_2602;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo @Mixin(targets = "com/moulberry/flashback/record/Recorder", remap = false)
abstract class FlashbackRecorderSnapshotMixin {
    @Inject(method = "writeCustomSnapshot", at = @At("HEAD"), remap = false, require = 0)
    private void sybevex$writeReplayProjection(Consumer<class_2596<? super class_2602>> packetConsumer, CallbackInfo callbackInfo) {
        // Emote packets are written only when Sybevex rendering is enabled for Flashback. Cosmetic
        // packets are always written.
        if (LocalClientSettingsRuntime.flashbackSybevexRenderingEnabled()) {
            // Each packet is handed to the consumer in the order snapshotPackets iterates, and the
            // emote packets always come before the cosmetic ones.
            FlashbackEmoteRecorder.snapshotPackets().forEach(packetConsumer::accept);
        }
        FlashbackCosmeticRecorder.snapshotPackets().forEach(packetConsumer::accept);
    }
}
