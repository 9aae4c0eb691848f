// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_703 {
    public java.lang.Object method_3063(double a0, double a1, double a2) { return null; }
    public java.lang.Object method_3069(double a0, double a1, double a2) { return null; }
    public java.lang.Object method_3077(int a0) { return null; }
    public java.lang.Object method_3085() { return null; }
    public boolean method_3086() { return false; }
    public java.lang.Object method_34753(double a0, double a1, double a2) { return null; }
    public class_703() {}
}
