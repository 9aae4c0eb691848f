// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_9282 {
    /**
     * Always 0; the game gives the dye colour, else the default.
     */
    public static int method_57470(net.minecraft.class_1799 a0, int a1) { return 0; }
    public class_9282() {}
}
