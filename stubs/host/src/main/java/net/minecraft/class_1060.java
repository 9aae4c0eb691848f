// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1060 {
    public java.lang.Object method_4615(net.minecraft.class_2960 a0) { return null; }
    public java.lang.Object method_4616(net.minecraft.class_2960 a0, net.minecraft.class_1043 a1) { return null; }
    public net.minecraft.class_1044 method_4619(net.minecraft.class_2960 a0) { return null; }
    public class_1060() {}
}
