// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1132 extends net.minecraft.server.MinecraftServer {
    public boolean method_16043() { return false; }
    public net.minecraft.class_3218 method_30002() { return null; }
    public java.lang.Object method_3747(boolean a0) { return null; }
    public net.minecraft.class_3324 method_3760() { return null; }
    public java.lang.Thread method_3777() { return null; }
    public boolean method_3806() { return false; }
    public java.lang.Object method_40000(java.lang.Runnable a0) { return null; }
    public class_1132() {}
}
