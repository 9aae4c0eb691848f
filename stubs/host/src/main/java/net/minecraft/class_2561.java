// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2561 extends net.minecraft.class_5250 {
    public class_2561(net.minecraft.class_370.class_9037 a0) {}
    public java.lang.Object method_30937() { return null; }
    public static java.lang.Object method_43469(java.lang.String a0) { return null; }
    public static net.minecraft.class_5250 method_43470(java.lang.Object a0) { return null; }
    public static net.minecraft.class_5250 method_43470(java.lang.String a0) { return null; }
    public static java.lang.Object method_43471(java.lang.String a0) { return null; }
    public static net.minecraft.class_5250 method_43473() { return null; }
    public class_2561() {}
}
