// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5609 {
    /**
     * A new part data on each call here, where the game returns the same root every time.
     */
    public net.minecraft.class_5610 method_32111() { return new net.minecraft.class_5610(); }
    public class_5609() {}
}
