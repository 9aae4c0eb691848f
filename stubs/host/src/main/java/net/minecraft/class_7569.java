// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_7569 {
    public static java.lang.Object method_44586() { return null; }
    public class_7569() {}
}
