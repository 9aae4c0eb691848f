/*
 * Uses a thread-local to bind the wardrobe server to its own thread, and bind refuses any other
 * thread. ownsCurrentThread is true only on that thread while the bound server reports itself as
 * the wardrobe. release clears the binding only for the same server.
 */
package dev.sybevex.editor.minecraft;

import net.minecraft.server.MinecraftServer;

/** Marks the server thread that may write the wardrobe's save. */
final class NativeWardrobeServerScope {
	private static final ThreadLocal<MinecraftServer> OWNER = new ThreadLocal<>();

	private NativeWardrobeServerScope() {
	}

	static void bind(MinecraftServer server) {
		if (Thread.currentThread() != server.method_3777()) {
			throw new IllegalStateException("Wardrobe save ownership requires its server thread");
		}
		OWNER.set(server);
	}

	static boolean ownsCurrentThread() {
		MinecraftServer server = OWNER.get();
		return NativeWardrobeServer.owns(server) && Thread.currentThread() == server.method_3777();
	}

	static void release(MinecraftServer server) {
		if (OWNER.get() == server) {
			OWNER.remove();
		}
	}
}
