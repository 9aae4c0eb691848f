// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_243 {
    /** A vector of three doubles (x field_1352, y field_1351, z field_1350), as the game's. */
    public class_243(double a0, double a1, double a2) { field_1352 = a0; field_1351 = a1; field_1350 = a2; }
    public double field_1350;
    public double field_1351;
    public double field_1352;
    public static net.minecraft.class_243 field_1353 = new class_243(0, 0, 0);
    public net.minecraft.class_243 method_1019(java.lang.Object a0) { class_243 v = (class_243) a0; return method_1031(v.field_1352, v.field_1351, v.field_1350); }
    public net.minecraft.class_243 method_1020(net.minecraft.class_243 a0) { return method_1031(-a0.field_1352, -a0.field_1351, -a0.field_1350); }
    public java.lang.Object method_1021(double a0) { return new class_243(field_1352 * a0, field_1351 * a0, field_1350 * a0); }
    public double method_10214() { return field_1351; }
    public double method_10215() { return field_1350; }
    public double method_10216() { return field_1352; }
    public double method_1022(net.minecraft.class_243 a0) { return Math.sqrt(method_1025(a0)); }
    public double method_1025(java.lang.Object a0) { return method_1020((class_243) a0).method_1027(); }
    public double method_1027() { return field_1352 * field_1352 + field_1351 * field_1351 + field_1350 * field_1350; }
    public net.minecraft.class_243 method_1031(double a0, double a1, double a2) { return new class_243(field_1352 + a0, field_1351 + a1, field_1350 + a2); }
    public double method_1033() { return Math.sqrt(method_1027()); }
    public class_243() {}
}
