// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_2507 {
    public static net.minecraft.class_2487 method_10629(java.io.InputStream a0, java.lang.Object a1) { return null; }
    public class_2507() {}
}
