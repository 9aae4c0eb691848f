// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_500 extends net.minecraft.class_437 {
    public class_500(net.minecraft.class_437 a0) {}
    public java.lang.Object field_22785;
    public net.minecraft.class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public net.minecraft.class_327 field_22793;
    public java.lang.Object field_3043;
    public java.lang.Object method_2536() { return null; }
    public java.lang.Object method_2538() { return null; }
    public void method_25393() {  }
    public void method_25394(net.minecraft.class_332 a0) {  }
    public void method_25394(net.minecraft.class_332 a0, int a1, int a2, float a3) {  }
    public java.lang.Object method_25396() { return null; }
    public boolean method_25404(int a0) { return false; }
    public boolean method_25404(int a0, int a1, int a2) { return false; }
    public void method_25419() {  }
    public void method_25432() {  }
    public net.minecraft.class_342 method_37063(net.minecraft.class_4267 a0) { return null; }
    public java.lang.Object method_41843() { return null; }
    public class_500() {}
}
