/*
 * Makes MinecraftServer implement NativeWardrobeServer, so an instance can be marked as a wardrobe
 * server whose saves are refused. sybevex$ownWardrobe binds the server thread and then sets the
 * flag. From then on, method_39218 and method_3723 both return false at HEAD without running their
 * bodies. Each time method_3782 returns, the server-thread binding is released.
 */
package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.NativeWardrobeServer;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecraftServer.class)
abstract class MinecraftServerSaveMixin implements NativeWardrobeServer {
	/**
	 * Set once by sybevex$ownWardrobe and never reset. It is volatile because the save hooks may
	 * read it on another thread.
	 */
	@Unique
	private volatile boolean sybevex$wardrobeOwned;

	@Override
	public void sybevex$ownWardrobe() {
		// The thread is bound before the volatile flag is written. A thread that sees the flag as
		// true therefore also sees the binding done.
		NativeWardrobeServer.bindServerThread((MinecraftServer) (Object) this);
		sybevex$wardrobeOwned = true;
	}

	@Override
	public boolean sybevex$isWardrobe() {
		return sybevex$wardrobeOwned;
	}

	@Inject(method = "method_3782()V", at = @At("RETURN"))
	private void sybevex$releaseWardrobeSaveThread(CallbackInfo callback) {
		NativeWardrobeServer.releaseServerThread((MinecraftServer) (Object) this);
	}

	@Inject(method = "method_39218(ZZZ)Z", at = @At("HEAD"), cancellable = true)
	private void sybevex$discardWardrobeAutosave(boolean suppressLog, boolean flush, boolean force, CallbackInfoReturnable<Boolean> callback) {
		// The original save code never runs for a wardrobe server. False is returned in its place.
		if (sybevex$wardrobeOwned) {
			callback.setReturnValue(false);
		}
	}

	@Inject(method = "method_3723(ZZZ)Z", at = @At("HEAD"), cancellable = true)
	private void sybevex$discardWardrobeWorldSave(boolean suppressLog, boolean flush, boolean force, CallbackInfoReturnable<Boolean> callback) {
		if (sybevex$wardrobeOwned) {
			callback.setReturnValue(false);
		}
	}
}
