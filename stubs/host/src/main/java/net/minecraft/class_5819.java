// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5819 {
    /**
     * Gives null here, where the game returns a new random source.
     */
    public static net.minecraft.class_5819 method_43047() { return null; }
    public class_5819() {}
}
