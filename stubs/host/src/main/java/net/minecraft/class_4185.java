// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_4185 extends net.minecraft.class_364 {
    public boolean field_22763;
    public boolean field_22764;
    public java.lang.Object field_22765;
    public net.minecraft.class_327 field_22793;
    public static java.lang.Object field_40754;
    public java.lang.Object method_25355(java.lang.Object a0) { return null; }
    public java.lang.Object method_25355(net.minecraft.class_2561 a0) { return null; }
    public java.lang.Object method_25358(int a0) { return null; }
    public java.lang.Object method_25364() { return null; }
    public boolean method_25367() { return false; }
    public java.lang.Object method_25368() { return null; }
    public java.lang.Object method_25369() { return null; }
    public boolean method_25370() { return false; }
    public void method_25419() {  }
    public boolean method_25421() { return false; }
    public boolean method_25422() { return false; }
    public java.lang.Object method_46419(int a0) { return null; }
    public java.lang.Object method_46421(int a0) { return null; }
    public int method_46426() { return 0; }
    public int method_46427() { return 0; }
    public static java.lang.Object method_46430(net.minecraft.class_2561 a0) { return null; }
    public java.lang.Object method_47400(java.lang.Object a0) { return null; }
    public void method_48579(net.minecraft.class_332 a0, int a1, int a2, float a3) {  }
    public java.lang.Object method_49606() { return null; }
    public java.lang.Object method_53533(int a0) { return null; }
    public java.lang.Object method_55442() { return null; }
    public java.lang.Object method_55443() { return null; }
    public java.lang.Object method_55444(int a0) { return null; }
    public class_4185() {}

    public static class class_4241 {
        public class_4241() {}
    }
}
