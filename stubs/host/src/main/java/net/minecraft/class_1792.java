// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1792 {
    public net.minecraft.class_1799 method_7854() { return null; }
    public class_1792() {}
}
