// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_279 {
    public java.lang.Object method_1258(float a0) { return null; }
    public java.lang.Object method_1259(int a0) { return null; }
    public class_279() {}
}
