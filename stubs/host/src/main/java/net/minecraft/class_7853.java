// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7853 {
    public static net.minecraft.class_7853 method_46532(com.mojang.authlib.minecraft.UserApiService a0, net.minecraft.class_320 a1, java.nio.file.Path a2) { return null; }
    public class_7853() {}
}
