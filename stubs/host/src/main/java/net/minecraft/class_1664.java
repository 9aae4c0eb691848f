// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1664 {
    public static net.minecraft.class_1664 field_7559;
    public static net.minecraft.class_1664 field_7563;
    public static net.minecraft.class_1664 field_7564;
    public static net.minecraft.class_1664 field_7565;
    public static net.minecraft.class_1664 field_7566;
    public static net.minecraft.class_1664 field_7568;
    public static net.minecraft.class_1664 field_7570;
    public class_1664() {}
}
