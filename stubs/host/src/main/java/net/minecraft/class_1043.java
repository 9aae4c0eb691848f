// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1043 extends net.minecraft.class_1044 implements java.lang.AutoCloseable {
    /**
     * Both constructors ignore their arguments, so the image getter always returns null.
     */
    public class_1043(int a0, int a1, boolean a2) {}
    public class_1043(net.minecraft.class_1011 a0) {}
    public java.lang.Object method_4524() { return null; }
    public net.minecraft.class_1011 method_4525() { return null; }
    public class_1043() {}
}
