// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_382 {
    public class_382(net.minecraft.class_8538 a0, float a1, float a2, float a3, float a4, float a5, float a6, float a7, float a8) {}
    public class_382() {}
}
