// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1764 {
    public static java.lang.Object method_7775(java.lang.Object a0, net.minecraft.class_742 a1) { return null; }
    public class_1764() {}
}
