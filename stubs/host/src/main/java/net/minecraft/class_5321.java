// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5321<T> {
    public static <T> net.minecraft.class_5321<net.minecraft.class_2378<T>> method_29180(net.minecraft.class_2960 a0) { return new net.minecraft.class_5321<>(); }
    /**
     * Gives null here, where the game returns the key's identifier.
     */
    public net.minecraft.class_2960 method_29177() { return null; }
    public class_5321() {}
}
