// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7594 {
    public java.lang.Object method_44736(net.minecraft.class_2561 a0, boolean a1) { return null; }
    public class_7594() {}
}
