// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1738 {
    public net.minecraft.class_1304 method_7685() { return null; }
    public net.minecraft.class_6880<net.minecraft.class_1741> method_7686() { return null; }
    public class_1738() {}
}
