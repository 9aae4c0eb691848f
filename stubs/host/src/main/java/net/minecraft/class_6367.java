// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_6367 extends net.minecraft.class_276 {
    public class_6367(int a0, int a1, boolean a2, java.lang.Object a3) {}
    public class_6367() {}
}
