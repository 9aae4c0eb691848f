// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1007 extends net.minecraft.class_922 {
    public net.minecraft.class_591<net.minecraft.class_742> method_4038() { return null; }
    public class_1007() {}
}
