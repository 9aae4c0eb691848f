// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4280<T> extends net.minecraft.class_350 {
    public int field_22741;
    public java.lang.Object field_22744;
    public java.lang.Object method_25307(double a0) { return null; }
    public net.minecraft.class_4280.class_4281 method_25308(double a0, double a1) { return null; }
    public java.lang.Object method_25313(java.lang.Object a0) { return null; }
    public java.lang.Object method_25314(java.util.List<net.minecraft.class_4280.class_4281> a0) { return null; }
    public int method_25322() { return 0; }
    protected int method_25329() { return 0; }
    public net.minecraft.class_4267.class_504 method_25334() { return null; }
    public net.minecraft.class_364 method_25336() { return null; }
    public java.lang.Object method_25337(int a0) { return null; }
    public double method_25341() { return 0d; }
    public java.lang.Object method_25342() { return null; }
    public java.lang.Object method_25355(net.minecraft.class_2561 a0) { return null; }
    public int method_25364() { return 0; }
    public int method_25368() { return 0; }
    public net.minecraft.class_2561 method_25369() { return null; }
    public boolean method_25401(double a0, double a1, double a2, double a3) { return false; }
    public java.lang.Object method_46421(int a0) { return null; }
    public int method_46426() { return 0; }
    public int method_46427() { return 0; }
    public int method_55442() { return 0; }
    public java.lang.Object method_57714(int a0, int a1, int a2) { return null; }
    public java.lang.Object method_60322() { return null; }
    public class_4280() {}

    public static class class_4281<T> extends net.minecraft.class_350.class_351 {
        public java.lang.Object method_37006() { return null; }
        public class_4281() {}
    }
}
