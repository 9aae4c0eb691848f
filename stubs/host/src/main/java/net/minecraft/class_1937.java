// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1937 {
    public static net.minecraft.class_5321<net.minecraft.class_1937> field_25179 = new class_5321<>();
    public net.minecraft.server.MinecraftServer method_8503() { return null; }
    /**
     * Always 0 here; Minecraft's world time advances each tick.
     */
    public long method_8510() { return 0; }
    public class_1937() {}
}
