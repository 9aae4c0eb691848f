// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public interface class_2378<T> {
    default net.minecraft.class_6880.class_6883<T> method_40290(net.minecraft.class_5321<T> a0) { return null; }
    /**
     * Returns null for every key; Minecraft returns the registered value and throws when the key
     * is missing.
     */
    default T method_31140(net.minecraft.class_5321<T> a0) { return null; }
}
