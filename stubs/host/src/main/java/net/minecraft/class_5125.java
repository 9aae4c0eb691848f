// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5125 {
    public static boolean method_26804(java.nio.file.Path a0) { return false; }
    public class_5125() {}
}
