// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3324 {
    public java.util.List<net.minecraft.class_3222> method_14571() { return null; }
    public net.minecraft.class_3222 method_14602(java.util.UUID a0) { return null; }
    public class_3324() {}
}
