// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1068 {
    public static net.minecraft.class_8685 method_4648(java.util.UUID a0) { return null; }
    public static net.minecraft.class_8685 method_52854(com.mojang.authlib.GameProfile a0) { return null; }
    public class_1068() {}
}
