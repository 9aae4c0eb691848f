// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1802 {
    public static net.minecraft.class_1792 field_27070 = new class_1792();
    public static net.minecraft.class_1792 field_39057 = new class_1792();
    public static net.minecraft.class_1792 field_42716 = new class_1792();
    public static net.minecraft.class_1792 field_8102 = new class_1792();
    public static net.minecraft.class_1792 field_8255 = new class_1792();
    public static net.minecraft.class_1792 field_8399 = new class_1792();
    public static net.minecraft.class_1792 field_8547 = new class_1792();
    public static net.minecraft.class_1792 field_8833 = new class_1792();
    public class_1802() {}
}
