// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_332 {
    public java.lang.Object method_25292(int a0) { return null; }
    public java.lang.Object method_25294(int a0) { return null; }
    public java.lang.Object method_25300(net.minecraft.class_327 a0) { return null; }
    public java.lang.Object method_25303(java.lang.Object a0) { return null; }
    public java.lang.Object method_27534(net.minecraft.class_327 a0) { return null; }
    public void method_44379(int a0) {  }
    public void method_44379(int a0, int a1, int a2, int a3) {  }
    public java.lang.Object method_44380() { return null; }
    public java.lang.Object method_49601(int a0) { return null; }
    public int method_51421() { return 0; }
    public java.lang.Object method_51430(net.minecraft.class_327 a0) { return null; }
    public java.lang.Object method_51433(net.minecraft.class_327 a0) { return null; }
    public java.lang.Object method_51436(java.lang.Object a0) { return null; }
    public java.lang.Object method_51438(java.lang.Object a0) { return null; }
    public java.lang.Object method_51439(net.minecraft.class_327 a0) { return null; }
    public int method_51443() { return 0; }
    public net.minecraft.class_4587 method_51448() { return null; }
    public java.lang.Object method_51452() { return null; }
    public boolean method_58135(int a0) { return false; }
    public boolean method_58135(int a0, int a1) { return false; }
    public class_332() {}
}
