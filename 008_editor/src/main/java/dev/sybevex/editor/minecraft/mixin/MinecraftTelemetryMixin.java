/*
 * At the start of class_310.method_1565, forwards the crash report's method_564() result to
 * SybevexTelemetryClient.crash before the original handler runs.
 */
package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.fabric.SybevexTelemetryClient;

import java.io.File;

import net.minecraft.class_128;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
abstract class MinecraftTelemetryMixin {
	@Inject(method = "method_1565(Lnet/minecraft/class_310;Ljava/io/File;Lnet/minecraft/class_128;)V", at = @At("HEAD"))
	private static void sybevex$captureCrash(class_310 client, File runDirectory, class_128 report, CallbackInfo callback) {
		// Every Throwable is caught and dropped, so a telemetry failure cannot keep the original
		// method_1565 from running.
		try {
			SybevexTelemetryClient.crash(report.method_564());
		} catch (Throwable ignored) {
		}
	}
}
