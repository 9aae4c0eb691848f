// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7529 extends net.minecraft.class_364 {
    public boolean field_22763;
    public boolean field_22764;
    public boolean method_25370() { return false; }
    public void method_44384(net.minecraft.class_332 a0) {  }
    public void method_44386(net.minecraft.class_332 a0) {  }
    public java.lang.Object method_44400(java.lang.String a0) { return null; }
    public java.lang.Object method_44401(java.util.function.Consumer<java.lang.String> a0) { return null; }
    public java.lang.Object method_44402(int a0) { return null; }
    public java.lang.Object method_44405() { return null; }
    public class_7529() {}
}
