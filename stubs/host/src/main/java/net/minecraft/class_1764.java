// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1764 {
    public static int method_7775(net.minecraft.class_1799 a0, net.minecraft.class_1309 a1) { return 0; }
    public class_1764() {}
}
