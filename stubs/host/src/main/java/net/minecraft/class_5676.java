// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5676<T> {
    public boolean field_22763;
    public java.lang.Object method_25405(double a0) { return null; }
    public static java.lang.Object method_32606(java.lang.Object a0) { return null; }
    public class_5676() {}
}
