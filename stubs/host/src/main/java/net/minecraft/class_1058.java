// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1058 {
    public float method_4570(float a0) { return 0f; }
    public java.lang.Object method_4575() { return null; }
    public java.lang.Object method_4577() { return null; }
    public float method_4580(float a0) { return 0f; }
    public java.lang.Object method_45851() { return null; }
    public java.lang.Object method_45852() { return null; }
    public java.lang.Object method_4593() { return null; }
    public java.lang.Object method_4594() { return null; }
    public class_1058() {}
}
