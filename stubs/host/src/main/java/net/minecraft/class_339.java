// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_339 extends net.minecraft.class_342 {
    public java.lang.Object field_22758;
    public boolean field_22763;
    public boolean field_22764;
    public java.lang.Object field_22765;
    public void method_25348(double a0) {  }
    public void method_25348(double a0, double a1) {  }
    public void method_25354(java.lang.Object a0) {  }
    public void method_25354(net.minecraft.class_1144 a0) {  }
    public java.lang.Object method_25355(java.lang.Object a0) { return null; }
    public java.lang.Object method_25358(int a0) { return null; }
    public java.lang.Object method_25364() { return null; }
    public boolean method_25367() { return false; }
    public java.lang.Object method_25368() { return null; }
    public boolean method_25370() { return false; }
    public boolean method_25404(int a0, int a1, int a2) { return false; }
    public java.lang.Object method_25405(int a0) { return null; }
    public java.lang.Object method_37021(net.minecraft.class_6382 a0) { return null; }
    public java.lang.Object method_46419(int a0) { return null; }
    public java.lang.Object method_46421(int a0) { return null; }
    public int method_46426() { return 0; }
    public int method_46427() { return 0; }
    public void method_47399(net.minecraft.class_6382 a0) {  }
    public java.lang.Object method_47400(java.lang.Object a0) { return null; }
    public void method_48579(net.minecraft.class_332 a0, int a1, int a2, float a3) {  }
    public java.lang.Object method_49606() { return null; }
    public java.lang.Object method_53533(int a0) { return null; }
    public java.lang.Object method_55442() { return null; }
    public class_339() {}
}
