// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1690 extends net.minecraft.class_1297 {
    public java.lang.Object method_5642() { return null; }
    public boolean method_7556(int a0) { return false; }
    public class_1690() {}
}
