// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1109 {
    /**
     * Always null here.
     */
    public static java.lang.Object method_4757(net.minecraft.class_3414 a0, float a1, float a2) { return null; }
    public class_1109() {}
}
