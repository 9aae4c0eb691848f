// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2398 {
    /**
     * All of these stay null here; Minecraft sets them when the class loads.
     */
    public static net.minecraft.class_2394 field_11203;
    public static net.minecraft.class_2394 field_11207;
    public static java.lang.Object field_11210;
    public static net.minecraft.class_2394 field_11215;
    public static net.minecraft.class_2394 field_11248;
    public static net.minecraft.class_2394 field_29644;
    public class_2398() {}
}
