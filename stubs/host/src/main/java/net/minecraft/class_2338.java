// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2338 {
    /** A block position. */
    private int x, y, z;
    public class_2338(int a0, int a1, int a2) { x = a0; y = a1; z = a2; }
    public double method_10260() { return z; }
    public double method_10263() { return x; }
    public double method_10264() { return y; }
    public class_2338() {}
}
