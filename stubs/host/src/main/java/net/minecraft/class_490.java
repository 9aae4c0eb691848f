// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_490 {
    public static java.lang.Object method_2486(net.minecraft.class_332 a0, int a1, int a2, int a3, int a4, int a5, float a6, float a7, float a8, net.minecraft.class_1297 a9) { return null; }
    public class_490() {}
}
