// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2507 {
    public static java.lang.Object method_10629(java.io.InputStream a0) { return null; }
    public class_2507() {}
}
