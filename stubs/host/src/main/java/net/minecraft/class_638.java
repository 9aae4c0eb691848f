// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_638 extends net.minecraft.class_1937 {
    public net.minecraft.class_3965 method_17742(net.minecraft.class_3959 a0) { return null; }
    public java.lang.Iterable<net.minecraft.class_1297> method_18112() { return null; }
    public java.util.List<net.minecraft.class_742> method_18456() { return null; }
    public net.minecraft.class_1297 method_18470(java.util.UUID a0) { return null; }
    public java.lang.Object method_27983() { return null; }
    public java.lang.Object method_2945(java.lang.Integer a0, java.lang.Object a1) { return null; }
    public java.lang.Object method_53875(net.minecraft.class_745 a0) { return null; }
    public java.lang.Object method_8406(java.lang.Object a0, double a1, double a2, double a3, double a4, double a5, double a6) { return null; }
    public net.minecraft.class_1297 method_8469(java.lang.Object a0) { return null; }
    public java.lang.Object method_8525() { return null; }
    public class_638(net.minecraft.class_634 a0, net.minecraft.class_638.class_5271 a1, net.minecraft.class_5321<net.minecraft.class_1937> a2, net.minecraft.class_6880<net.minecraft.class_2874> a3, int a4, int a5, java.util.function.Supplier<net.minecraft.class_3694> a6, net.minecraft.class_761 a7, boolean a8, long a9) {}
    public class_638() {}

    public static class class_5271 {
        public class_5271(java.lang.Object a0, boolean a1, boolean a2) {}
        public class_5271() {}
    }
}
