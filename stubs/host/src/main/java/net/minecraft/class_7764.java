// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7764 {
    public class_7764(java.lang.Object a0, net.minecraft.class_7771 a1, net.minecraft.class_1011 a2, java.lang.Object a3) {}
    public class_7764() {}
}
