// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_6628 {
    public class_6628(net.minecraft.class_310 a0, com.mojang.authlib.minecraft.UserApiService a1, net.minecraft.class_320 a2) {}
    public java.lang.Object close() { return null; }
    public net.minecraft.class_2960 method_45816() { return null; }
    public class_6628() {}
}
