package dev.sybevex.editor.minecraft;

import net.minecraft.server.MinecraftServer;

/** Marks a server as the wardrobe's and scopes its save ownership to the server thread. */
public interface NativeWardrobeServer {
	void sybevex$ownWardrobe();

	boolean sybevex$isWardrobe();

	/**
	 * False both for servers that don't implement this interface and for ones that are not marked.
	 */
	static boolean owns(MinecraftServer server) {
		return server instanceof NativeWardrobeServer owned && owned.sybevex$isWardrobe();
	}

	/**
	 * Must be called on the server's own thread, or NativeWardrobeServerScope.bind throws.
	 */
	static void bindServerThread(MinecraftServer server) {
		NativeWardrobeServerScope.bind(server);
	}

	static boolean ownsCurrentThread() {
		return NativeWardrobeServerScope.ownsCurrentThread();
	}

	static void releaseServerThread(MinecraftServer server) {
		NativeWardrobeServerScope.release(server);
	}
}
