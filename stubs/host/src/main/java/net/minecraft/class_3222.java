// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3222 extends net.minecraft.class_1657 {
    public java.lang.Object method_14222(java.lang.Object a0, net.minecraft.class_3222 a1, java.lang.Object a2) { return null; }
    /** A server's player: keeps its game mode; a teleport within its world moves it. */
    private class_1934 gameMode;
    public class_3222(net.minecraft.server.MinecraftServer server, class_3218 world, com.mojang.authlib.GameProfile profile) { super(world, profile); }
    /**
     * The target world and the flags are ignored, so the player only moves within its current
     * world; the game can move it to another world.
     */
    public java.lang.Object method_48105(net.minecraft.class_3218 a0, double a1, double a2, double a3, java.util.Set<java.lang.Object> a4, float a5, float a6) { method_5808(a1, a2, a3, a5, a6); return null; }
    public java.lang.Object method_5859(double a0, double a1, double a2) { return null; }
    public java.lang.Object method_7336(java.lang.Object a0) { gameMode = (class_1934) a0; return null; }
    public class_3222() {}
    /** The player's play connection handler, set when its client joins a dedicated server. */
    public class_3244 standInHandler;
}
