// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_746 extends net.minecraft.class_742 {
    public net.minecraft.class_243 method_5720() { return null; }
    public java.lang.Object method_5872(double a0, double a1) { return null; }
    public class_746(class_638 world, com.mojang.authlib.GameProfile profile) { super(world, profile); }
    public class_746() {}
}
