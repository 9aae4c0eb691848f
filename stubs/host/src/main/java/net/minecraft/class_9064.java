// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_9064 {
    /**
     * Never set, so null; the game's field holds a constant.
     */
    public static net.minecraft.class_9064 field_47745;
    public class_9064() {}
}
