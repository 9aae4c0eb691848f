// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_9127<T> {
    public java.lang.Object comp_2234() { return null; }
    public java.lang.Object comp_2235() { return null; }
    public net.minecraft.class_9139 comp_2236() { return null; }
    public class_9127() {}
}
