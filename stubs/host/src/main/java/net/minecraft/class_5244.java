// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5244 {
    public static net.minecraft.class_2561 field_24334;
    public static net.minecraft.class_2561 field_24339;
    public static net.minecraft.class_2561 field_39003;
    public static net.minecraft.class_2561 method_37111(java.lang.Object... a0) { return null; }
    public class_5244() {}
}
