// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3965 {
    public java.lang.Object method_17783() { return null; }
    public net.minecraft.class_243 method_17784() { return null; }
    public class_3965() {}
}
