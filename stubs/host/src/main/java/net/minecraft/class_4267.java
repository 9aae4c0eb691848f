// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4267 {
    public class_4267(net.minecraft.class_500 a0, net.minecraft.class_310 a1, int a2, int a3, int a4, int a5) {}
    public java.lang.Object field_22744;
    public java.lang.Object method_20122(net.minecraft.class_4267.class_4270 a0) { return null; }
    public java.lang.Object method_25307(double a0) { return null; }
    public java.lang.Object method_25314(java.util.List<net.minecraft.class_4267.class_504> a0) { return null; }
    public java.lang.Object method_25331() { return null; }
    public net.minecraft.class_4267.class_504 method_25334() { return null; }
    public net.minecraft.class_364 method_25336() { return null; }
    public double method_25341() { return 0d; }
    public java.lang.Object method_25355(java.lang.Object a0) { return null; }
    public int method_25364() { return 0; }
    public int method_25368() { return 0; }
    public java.util.List<net.minecraft.class_364> method_25396() { return null; }
    public java.lang.Object method_46421(int a0) { return null; }
    public int method_46426() { return 0; }
    public int method_46427() { return 0; }
    public void method_52204() {  }
    public int method_55442() { return 0; }
    public java.lang.Object method_57714(int a0, int a1, int a2) { return null; }
    public java.lang.Object method_60322() { return null; }
    public class_4267() {}

    public static class class_4270 extends net.minecraft.class_4267.class_504 {
        public class_4270(net.minecraft.class_4267 a0, net.minecraft.class_500 a1, net.minecraft.class_642 a2) {}
        public void method_25343(net.minecraft.class_332 a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, boolean a8, float a9) {  }
        public class_4270() {}
    }

    public static class class_504 extends net.minecraft.class_4280.class_4281 {
        public java.lang.Object close() { return null; }
        public class_504() {}
    }
}
