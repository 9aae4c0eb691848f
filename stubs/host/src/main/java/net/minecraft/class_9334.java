// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_9334 {
    /**
     * Never set, so null; the game's field names a registered component type.
     */
    public static java.lang.Object field_49607;
    public class_9334() {}
}
