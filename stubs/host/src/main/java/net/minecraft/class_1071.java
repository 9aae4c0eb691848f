// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1071 {
    /**
     * Returns null rather than a future.
     */
    public java.util.concurrent.CompletableFuture<net.minecraft.class_8685> method_52863(com.mojang.authlib.GameProfile a0) { return null; }
    public class_1071() {}
}
