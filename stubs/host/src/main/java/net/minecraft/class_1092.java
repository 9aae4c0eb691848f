// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1092 {
    /**
     * Always null here.
     */
    public net.minecraft.class_1059 method_24153(net.minecraft.class_2960 a0) { return null; }
    public class_1092() {}
}
