// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_304 {
    public class_304(java.lang.String a0, java.lang.Object a1, int a2, java.lang.String a3) {}
    public static java.lang.Object method_1416(net.minecraft.class_3675.class_306 a0, boolean a1) { return null; }
    public boolean method_1417(int a0, int a1) { return false; }
    public boolean method_1433(int a0) { return false; }
    public boolean method_1434() { return false; }
    public boolean method_1436() { return false; }
    public net.minecraft.class_2561 method_16007() { return null; }
    public java.lang.Object method_23481(boolean a0) { return null; }
    public class_304() {}
}
