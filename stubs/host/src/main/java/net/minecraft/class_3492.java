// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3492 {
    /**
     * The arguments are ignored here; the game stores them.
     */
    public net.minecraft.class_3492 method_15133(boolean a0) { return this; }
    public net.minecraft.class_3492 method_27264(boolean a0) { return this; }
    public class_3492() {}
}
