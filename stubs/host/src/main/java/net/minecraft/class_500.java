// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_500 extends net.minecraft.class_437 {
    public class_500(net.minecraft.class_437 a0) {}
    public java.lang.Object field_3043;
    public java.lang.Object method_2536() { return null; }
    public net.minecraft.class_644 method_2538() { return null; }
    public class_500() {}
}
