// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1011 implements java.lang.AutoCloseable {
    public class_1011(int a0, int a1, boolean a2) {}
    public java.lang.Object method_4300(int a0, int a1, int a2, int a3, net.minecraft.class_1011 a4) { return null; }
    public java.lang.Object method_4305(int a0, int a1, int a2) { return null; }
    public int method_4307() { return 0; }
    public static net.minecraft.class_1011 method_4309(java.io.InputStream a0) { return null; }
    public int method_4315(int a0, int a1) { return 0; }
    public java.lang.Object method_4319() { return null; }
    public int method_4323() { return 0; }
    public java.lang.Object method_4326(int a0, int a1, int a2, int a3, int a4) { return null; }
    public java.lang.Object method_4327(int a0, boolean a1) { return null; }
    public int[] method_48463() { return null; }
    public static net.minecraft.class_1011 method_49277(java.lang.Object a0) { return null; }
    public void close() {}
    public class_1011() {}
}
