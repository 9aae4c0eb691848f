// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8053 {
    public java.lang.Object method_48424() { return null; }
    public net.minecraft.class_2960 method_48434(java.lang.Object a0) { return null; }
    public net.minecraft.class_2960 method_48436(java.lang.Object a0) { return null; }
    public class_8053() {}
}
