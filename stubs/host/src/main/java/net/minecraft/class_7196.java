// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7196 {
    public class_7196(net.minecraft.class_310 a0, net.minecraft.class_32 a1) {}
    public java.lang.Object method_41895(java.lang.String a0, net.minecraft.class_1940 a1, net.minecraft.class_5285 a2, java.util.function.Function<net.minecraft.class_5455, net.minecraft.class_7723> a3, net.minecraft.class_437 a4) { return null; }
    public java.lang.Object method_57784(java.lang.String a0, java.lang.Runnable a1) { return null; }
    public class_7196() {}
}
