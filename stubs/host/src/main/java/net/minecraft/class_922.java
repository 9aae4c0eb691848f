// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_922<T, U> extends net.minecraft.class_897 {
    /**
     * Always false; the game flips certain named entities.
     */
    public static boolean method_38563(net.minecraft.class_742 a0) { return false; }
    public class_922() {}
}
