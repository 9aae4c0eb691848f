// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_287 implements net.minecraft.class_4588 {
    public class_287(net.minecraft.class_9799 a0, java.lang.Object a1, java.lang.Object a2) {}
    /**
     * This is null here, while the game's returns the built buffer.
     */
    public net.minecraft.class_9801 method_60794() { return null; }
    public net.minecraft.class_9801 method_60800() { return null; }
    public class_287() {}
}
