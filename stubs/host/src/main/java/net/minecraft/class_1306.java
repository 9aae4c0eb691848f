// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1306 {
    public static java.lang.Object field_6182;
    public static net.minecraft.class_1306 field_6183;
    public class_1306() {}
}
