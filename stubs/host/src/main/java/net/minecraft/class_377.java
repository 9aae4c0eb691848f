// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_377 {
    public class_377(net.minecraft.class_1060 a0, net.minecraft.class_2960 a1) {}
    public java.lang.Object close() { return null; }
    public net.minecraft.class_379 method_2011(int a0, boolean a1) { return null; }
    public net.minecraft.class_382 method_2013(net.minecraft.class_379 a0) { return null; }
    public net.minecraft.class_382 method_2014(int a0) { return null; }
    public net.minecraft.class_382 method_22943() { return null; }
    public net.minecraft.class_2960 method_45816() { return null; }
    public class_377() {}
}
