// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1531 extends net.minecraft.class_1309 {
    public class_1531(java.lang.Object a0, net.minecraft.class_3218 a1) {}
    public float field_6241;
    public double method_45325(java.lang.Object a0) { return 0d; }
    public java.lang.Object method_5665(net.minecraft.class_5250 a0) { return null; }
    public java.lang.Object method_5684(boolean a0) { return null; }
    public boolean method_5715() { return false; }
    public void method_5773() {  }
    public java.lang.Object method_5780(java.lang.String a0) { return null; }
    public net.minecraft.class_2561 method_5797() { return null; }
    public java.lang.Object method_5803(boolean a0) { return null; }
    public boolean method_5807() { return false; }
    public boolean method_5851() { return false; }
    public java.lang.Object method_5880(boolean a0) { return null; }
    public net.minecraft.class_1799 method_6118(net.minecraft.class_1304 a0) { return null; }
    public class_1531() {}
}
