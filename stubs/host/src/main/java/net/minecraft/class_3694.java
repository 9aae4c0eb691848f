// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3694 {
    public static net.minecraft.class_3694 field_16280;
    public class_3694() {}
}
