// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_897<T> {
    /**
     * Null here; the game's base renderer gives a zero offset.
     */
    public net.minecraft.class_243 method_23169(net.minecraft.class_746 a0, float a1) { return null; }
    public class_897() {}
}
