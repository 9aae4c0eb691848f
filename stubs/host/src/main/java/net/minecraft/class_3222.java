// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3222 {
    public java.lang.Object method_14222(java.lang.Object a0) { return null; }
    public net.minecraft.class_3218 method_37908() { return null; }
    public java.util.UUID method_5667() { return null; }
    public java.lang.Object method_5684(boolean a0) { return null; }
    public java.lang.Object method_5751() { return null; }
    public java.lang.Object method_5859(double a0) { return null; }
    public java.lang.Object method_5875(boolean a0) { return null; }
    public com.mojang.authlib.GameProfile method_7334() { return null; }
    public java.lang.Object method_7336(java.lang.Object a0) { return null; }
    public class_3222() {}
}
