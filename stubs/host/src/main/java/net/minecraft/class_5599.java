// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5599 {
    public java.lang.Object method_14491(java.lang.Object a0) { return null; }
    public net.minecraft.class_630 method_32072(java.lang.Object a0) { return null; }
    public class_5599() {}
}
