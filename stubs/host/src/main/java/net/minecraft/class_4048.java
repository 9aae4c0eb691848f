// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4048 {
    /**
     * Both sizes are ignored here, unlike the game's.
     */
    public static net.minecraft.class_4048 method_18384(float a0, float a1) { return new net.minecraft.class_4048(); }
    public net.minecraft.class_4048 method_55685(float a0) { return this; }
    public class_4048() {}
}
