// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4286 {
    public boolean field_22763;
    public static int method_54786(net.minecraft.class_327 a0) { return 0; }
    public static java.lang.Object method_54787(net.minecraft.class_5250 a0, net.minecraft.class_327 a1) { return null; }
    public class_4286() {}
}
