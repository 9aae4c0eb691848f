// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1304 {
    public static net.minecraft.class_1304 field_6166;
    public static net.minecraft.class_1304 field_6169;
    public static net.minecraft.class_1304 field_6172;
    public static net.minecraft.class_1304 field_6174;
    public class_1304() {}
}
