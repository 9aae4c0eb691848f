// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7529 extends net.minecraft.class_339 {
    public class_7529(net.minecraft.class_327 a0, int a1, int a2, int a3, int a4, net.minecraft.class_2561 a5, net.minecraft.class_2561 a6) {}
    protected void method_44384(net.minecraft.class_332 a0) {  }
    protected void method_44386(net.minecraft.class_332 a0) {  }
    public java.lang.Object method_44400(java.lang.String a0) { return null; }
    public java.lang.Object method_44401(java.util.function.Consumer<java.lang.String> a0) { return null; }
    public java.lang.Object method_44402(int a0) { return null; }
    public java.lang.String method_44405() { return null; }
    public class_7529() {}
}
