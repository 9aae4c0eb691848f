// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8053 {
    public net.minecraft.class_6880<net.minecraft.class_8054> method_48424() { return null; }
    public net.minecraft.class_2960 method_48434(net.minecraft.class_6880<net.minecraft.class_1741> a0) { return null; }
    public net.minecraft.class_2960 method_48436(net.minecraft.class_6880<net.minecraft.class_1741> a0) { return null; }
    public class_8053() {}
}
