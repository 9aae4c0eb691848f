// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_897<T> {
    public java.lang.Object method_23169(net.minecraft.class_746 a0) { return null; }
    public class_897() {}
}
