/*
 * Hooks the static class_412.method_36877 and passes all six of its arguments to
 * MinecraftAccountJoinRecovery.remember, which stores the join's screen, client, address and
 * server details.
 */
package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.accounts.MinecraftAccountJoinRecovery;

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

@Mixin(class_412.class)
abstract class MinecraftAccountConnectMixin {
	/**
	 * A RETURN injection fires only when method_36877 finishes normally. If it throws, nothing is
	 * remembered.
	 */
	@Inject(method = "method_36877", at = @At("RETURN"))
	private static void sybevex$rememberJoin(class_437 parent, class_310 minecraft, class_639 address, class_642 serverInfo, boolean quickPlay, class_9112 transfer, CallbackInfo callback) {
		MinecraftAccountJoinRecovery.remember(parent, minecraft, address, serverInfo, quickPlay, transfer);
	}
}
