// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1144 {
    public java.lang.Object method_4873(java.lang.Object a0) { return null; }
    public class_1144() {}
}
