// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5676<T> extends net.minecraft.class_4264 {
    public static java.lang.Object method_32606(java.lang.Object a0) { return null; }
    public class_5676() {}
}
