// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5610 {
    /**
     * Keeps nothing and returns a new empty part here, where the game stores the child under its
     * name and returns it.
     */
    public net.minecraft.class_5610 method_32117(java.lang.String a0, net.minecraft.class_5606 a1, net.minecraft.class_5603 a2) { return new net.minecraft.class_5610(); }
    public class_5610() {}
}
