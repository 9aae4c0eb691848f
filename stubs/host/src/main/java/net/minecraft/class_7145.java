// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7145 {
    public net.minecraft.class_7723 method_45546() { return null; }
    public class_7145() {}
}
