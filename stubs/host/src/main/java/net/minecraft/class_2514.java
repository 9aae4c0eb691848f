// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2514 implements net.minecraft.class_2520 {
    public double method_10697() { return 0d; }
    public float method_10700() { return 0f; }
    public int method_10701() { return 0; }
    public class_2514() {}
}
