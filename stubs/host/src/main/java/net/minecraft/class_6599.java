// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_6599 extends net.minecraft.class_437 {
    public class_6599(net.minecraft.class_437 a0, net.minecraft.class_315 a1) {}
    public class_6599() {}
}
