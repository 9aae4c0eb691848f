// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1802 {
    public static net.minecraft.class_1792 field_27070;
    public static net.minecraft.class_1792 field_39057;
    public static net.minecraft.class_1792 field_42716;
    public static net.minecraft.class_1792 field_8102;
    public static net.minecraft.class_1792 field_8255;
    public static net.minecraft.class_1792 field_8399;
    public static net.minecraft.class_1792 field_8547;
    public static net.minecraft.class_1792 field_8833;
    public class_1802() {}
}
