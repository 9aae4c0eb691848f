// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_9066 {
    /** An entity's attachment points: all at the top of its box, as the game's defaults. */
    private final float height;
    public class_9066(float height) { this.height = height; }
    /**
     * Ignores type, index and yaw; the game's point depends on them.
     */
    public net.minecraft.class_243 method_55675(net.minecraft.class_9064 a0, int a1, float a2) { return new class_243(0, height, 0); }
}
