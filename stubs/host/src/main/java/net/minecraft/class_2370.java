// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2370<T> {
    public class_2370(net.minecraft.class_5321<? extends net.minecraft.class_2378<T>> a0, com.mojang.serialization.Lifecycle a1) {}
    /**
     * Stores nothing and returns null; Minecraft registers the value and returns its entry.
     */
    public net.minecraft.class_6880.class_6883<T> method_10272(net.minecraft.class_5321<T> a0, T a1, net.minecraft.class_9248 a2) { return null; }
    public net.minecraft.class_2378<T> method_40276() { return null; }
    public class_2370() {}
}
