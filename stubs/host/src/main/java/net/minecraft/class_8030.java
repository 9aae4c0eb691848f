// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8030 {
    public java.lang.Object comp_1196() { return null; }
    public java.lang.Object comp_1197() { return null; }
    public static net.minecraft.class_8030 method_48248() { return null; }
    public java.lang.Object method_49618() { return null; }
    public java.lang.Object method_49619() { return null; }
    public java.lang.Object method_49620() { return null; }
    public java.lang.Object method_49621() { return null; }
    public net.minecraft.class_8030 method_49701(net.minecraft.class_8030 a0) { return null; }
    public class_8030() {}
}
