// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_364 {
    public boolean method_16803(int a0) { return false; }
    public boolean method_25402(double a0) { return false; }
    public boolean method_25403(double a0) { return false; }
    public boolean method_25404(int a0) { return false; }
    public boolean method_25406(double a0) { return false; }
    public class_364() {}
}
