// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public interface class_364 {
    default boolean method_16803(int a0, int a1, int a2) { return false; }
    default boolean method_25402(double a0, double a1, int a2) { return false; }
    default boolean method_25403(double a0, double a1, int a2, double a3, double a4) { return false; }
    default boolean method_25404(int a0, int a1, int a2) { return false; }
    default boolean method_25405(double a0, double a1) { return false; }
    default boolean method_25406(double a0, double a1, int a2) { return false; }
    default boolean method_25400(char chr, int modifiers) { return false; }
}
