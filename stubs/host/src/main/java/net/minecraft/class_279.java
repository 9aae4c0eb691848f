// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_279 implements java.lang.AutoCloseable {
    /**
     * This never throws and loads nothing, while the game's reads the effect's definition.
     */
    public class_279(net.minecraft.class_1060 a0, java.lang.Object a1, net.minecraft.class_276 a2, java.lang.Object a3) throws java.io.IOException {}
    public java.lang.Object method_1258(float a0) { return null; }
    public java.lang.Object method_1259(int a0, int a1) { return null; }
    @Override public void close() {}
    public class_279() {}
}
