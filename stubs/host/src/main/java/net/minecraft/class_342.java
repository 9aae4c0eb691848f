// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_342 extends net.minecraft.class_339 {
    public class_342(net.minecraft.class_327 a0, int a1, int a2, int a3, int a4, net.minecraft.class_2561 a5) { super(a1, a2, a3, a4, a5); field_22793 = a0; }
    public net.minecraft.class_327 field_22793;
    private java.lang.String text = "";
    public java.lang.Object method_1852(java.lang.String a0) { text = a0; return null; }
    public java.lang.Object method_1858(boolean a0) { return null; }
    public java.lang.Object method_1860(int a0) { return null; }
    public java.lang.Object method_1863(java.util.function.Consumer<java.lang.String> a0) { return null; }
    public void method_1867(java.lang.String a0) {  }
    public java.lang.Object method_1868(int a0) { return null; }
    public java.lang.Object method_1880(int a0) { return null; }
    public int method_1881() { return 0; }
    public java.lang.String method_1882() { return text; }
    public java.lang.Object method_1883(int a0, boolean a1) { return null; }
    public void method_1884(int a0) {  }
    public java.lang.Object method_1888(boolean a0) { return null; }
    public boolean method_20315() { return false; }
    protected void method_25349(double a0, double a1, double a2, double a3) {  }
    public java.lang.Object method_47404(net.minecraft.class_5250 a0) { return null; }
    public class_342() {}
    public void method_25365(boolean focused) {  }
}
