// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_3218 extends net.minecraft.class_1937 {
    public net.minecraft.class_3485 method_14183() { return null; }
    public net.minecraft.class_1297 method_14190(java.util.UUID a0) { return null; }
    public java.lang.Object method_27983() { return null; }
    public net.minecraft.class_1928 method_8450() { return null; }
    public double method_8624(java.lang.Object a0, int a1, int a2) { return 0d; }
    public boolean method_8649(net.minecraft.class_1531 a0) { return false; }
    public class_3218() {}
}
