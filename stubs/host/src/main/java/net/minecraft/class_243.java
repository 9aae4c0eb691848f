// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_243 {
    public class_243(double a0, double a1, double a2) {}
    public double field_1350;
    public double field_1351;
    public double field_1352;
    public static net.minecraft.class_243 field_1353;
    public net.minecraft.class_243 method_1019(java.lang.Object a0) { return null; }
    public net.minecraft.class_243 method_1020(net.minecraft.class_243 a0) { return null; }
    public java.lang.Object method_1021(double a0) { return null; }
    public double method_10214() { return 0d; }
    public double method_10215() { return 0d; }
    public double method_10216() { return 0d; }
    public double method_1022(net.minecraft.class_243 a0) { return 0d; }
    public double method_1025(java.lang.Object a0) { return 0d; }
    public double method_1027() { return 0d; }
    public net.minecraft.class_243 method_1031(double a0, double a1, double a2) { return null; }
    public double method_1033() { return 0d; }
    public class_243() {}
}
