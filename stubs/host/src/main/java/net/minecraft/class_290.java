// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_290 {
    /**
     * These are null here, unlike the game's formats.
     */
    public static net.minecraft.class_293 field_1575;
    public static net.minecraft.class_293 field_1576;
    public static net.minecraft.class_293 field_1584;
    public class_290() {}
}
