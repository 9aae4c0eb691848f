// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3218 extends net.minecraft.class_1937 {
    public net.minecraft.class_3485 method_14183() { return null; }
    public net.minecraft.class_1297 method_14190(java.util.UUID a0) { return null; }
    public java.lang.Object method_27983() { return null; }
    private final net.minecraft.class_1928 standInRules = new net.minecraft.class_1928();
    public net.minecraft.class_1928 method_8450() { return standInRules; }
    /** The stand-in overworld is flat: every column's top is at this height. */
    public double method_8624(java.lang.Object a0, int a1, int a2) { return STAND_IN_GROUND; }
    public static final int STAND_IN_GROUND = 64;
    private final net.minecraft.server.MinecraftServer standInServer;
    /** A dedicated server's overworld. */
    public class_3218(net.minecraft.server.MinecraftServer server) { standInServer = server; }
    @Override public net.minecraft.server.MinecraftServer method_8503() { return standInServer; }
    public boolean method_8649(net.minecraft.class_1531 a0) { return false; }
    public class_3218() { standInServer = null; }
}
