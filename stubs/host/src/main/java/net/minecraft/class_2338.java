// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2338 {
    public class_2338(int a0, int a1, int a2) {}
    public double method_10260() { return 0d; }
    public double method_10263() { return 0d; }
    public double method_10264() { return 0d; }
    public class_2338() {}
}
