// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_8080 {
    public java.lang.Object method_48568(float a0, float a1) { return null; }
    public float method_48570(float a0) { return 0f; }
    public float method_48572(float a0) { return 0f; }
    public class_8080() {}
}
