// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2960 {
    public net.minecraft.class_2960 method_45134(java.util.function.UnaryOperator<java.lang.String> a0) { return null; }
    public java.lang.Object method_48331(java.lang.String a0) { return null; }
    public static net.minecraft.class_2960 method_60655(java.lang.String a0, java.lang.String a1) { return null; }
    public static net.minecraft.class_2960 method_60656(java.lang.String a0) { return null; }
    public class_2960() {}
}
