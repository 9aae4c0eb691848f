// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public interface class_4013 extends net.minecraft.class_3302 {
    void method_14491(net.minecraft.class_3300 a0);
}
