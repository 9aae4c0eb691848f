// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1531 extends net.minecraft.class_1309 {
    /** An armor stand; the only attribute the mod reads is its scale, whose value is the default 1. */
    public class_1531(java.lang.Object a0, net.minecraft.class_1937 a1) { super(a1); }
    public double method_45325(java.lang.Object a0) { return 1.0D; }
    public class_1531() {}
}
