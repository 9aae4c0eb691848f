// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_156 {
    public static java.lang.Object method_18349() { return null; }
    public static long method_658() { return 0; }
    public static java.lang.Object method_668() { return null; }
    public class_156() {}
}
