// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2960 {
    public class_2960(java.lang.Object a0) {}
    public class_2960(java.lang.String a0) {}
    public class_2960(net.minecraft.class_2960 a0) {}
    public java.lang.Object method_45134(java.lang.Object a0) { return null; }
    public java.lang.Object method_48331(java.lang.String a0) { return null; }
    public static java.lang.Object method_60655(java.lang.String a0) { return null; }
    public static net.minecraft.class_2960 method_60656(java.lang.String a0) { return null; }
    public class_2960() {}
}
