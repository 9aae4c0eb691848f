// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4722 {
    public static net.minecraft.class_2960 field_42071;
    public static net.minecraft.class_1921 method_48480(boolean a0) { return null; }
    public class_4722() {}
}
