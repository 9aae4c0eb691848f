// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7919 {
    public static net.minecraft.class_7919 method_47407(net.minecraft.class_2561 a0) { return null; }
    public class_7919() {}
}
