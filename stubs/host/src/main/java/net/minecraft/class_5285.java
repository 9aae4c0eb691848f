// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5285 {
    public class_5285(java.lang.Object a0, boolean a1, boolean a2) {}
    public static java.lang.Object method_46721() { return null; }
    public class_5285() {}
}
