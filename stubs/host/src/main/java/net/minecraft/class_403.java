// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_403 extends net.minecraft.class_437 {
    public class_403(java.lang.Runnable a0, net.minecraft.class_5250 a1, net.minecraft.class_5250 a2) {}
    public class_403() {}
}
