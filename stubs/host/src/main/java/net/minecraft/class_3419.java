// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3419 {
    public static java.lang.Object field_15250;
    public static net.minecraft.class_3419 field_15251;
    public static net.minecraft.class_3419 field_15253;
    public java.lang.Object method_14840() { return null; }
    public class_3419() {}
}
