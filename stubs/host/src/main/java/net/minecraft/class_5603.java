// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5603 {
    public static net.minecraft.class_5603 field_27701;
    /**
     * Gives null here, and field_27701 stays null; the game returns a transform built from these
     * values.
     */
    public static net.minecraft.class_5603 method_32091(float a0, float a1, float a2, float a3, float a4, float a5) { return null; }
    public class_5603() {}
}
