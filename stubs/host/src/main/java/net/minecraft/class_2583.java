// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2583 {
    public static net.minecraft.class_2583 field_24360;
    public java.lang.Object method_36139(int a0) { return null; }
    public class_2583() {}
}
