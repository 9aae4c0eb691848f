// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8538 {
    public static net.minecraft.class_8538 method_51643(net.minecraft.class_2960 a0) { return null; }
    public class_8538() {}
}
