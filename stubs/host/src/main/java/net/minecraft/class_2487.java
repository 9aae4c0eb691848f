// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2487 implements net.minecraft.class_2520 {
    public int method_10550(java.lang.String a0) { return 0; }
    public java.lang.String method_10558(java.lang.String a0) { return ""; }
    public java.lang.Object method_10580(java.lang.String a0) { return null; }
    public class_2487() {}
}
