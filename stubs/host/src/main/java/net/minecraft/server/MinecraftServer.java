// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft.server;

public class MinecraftServer extends net.minecraft.class_4093 {
    public net.minecraft.class_3218 method_30002() { return null; }
    public net.minecraft.class_3324 method_3760() { return null; }
    public java.lang.Thread method_3777() { return null; }
    public MinecraftServer() {}
}
