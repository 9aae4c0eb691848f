// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_641 {
    public class_641(net.minecraft.class_310 a0) {}
    public java.lang.Object method_2981() { return null; }
    public net.minecraft.class_642 method_44295(java.lang.String a0) { return null; }
    public class_641() {}
}
