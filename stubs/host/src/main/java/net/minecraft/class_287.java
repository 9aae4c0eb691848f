// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_287 {
    public java.lang.Object method_22912(float a0) { return null; }
    public net.minecraft.class_9801 method_60794() { return null; }
    public java.lang.Object method_60800() { return null; }
    public class_287() {}
}
