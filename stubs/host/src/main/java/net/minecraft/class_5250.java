// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5250 {
    public class_5250(java.lang.Object a0) {}
    public net.minecraft.class_2561 method_10852(java.lang.Object a0) { return null; }
    public net.minecraft.class_2561 method_10852(net.minecraft.class_2561 a0) { return null; }
    public java.lang.Object method_10855() { return null; }
    public java.lang.Object method_1990(net.minecraft.class_374 a0) { return null; }
    public net.minecraft.class_2561 method_27692(java.lang.Object a0) { return null; }
    public java.lang.Object method_27694(java.lang.Object a0) { return null; }
    public java.lang.Object method_27696(java.lang.Object a0) { return null; }
    public java.lang.Object method_54663(int a0) { return null; }
    public class_5250() {}
}
