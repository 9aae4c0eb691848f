// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_702 {
    public java.lang.Object method_3058(net.minecraft.class_4003 a0) { return null; }
    public class_702() {}
}
