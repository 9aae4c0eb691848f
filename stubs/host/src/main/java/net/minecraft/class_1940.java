// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1940 {
    /**
     * Ignores every argument; Minecraft keeps them as the new world's settings.
     */
    public class_1940(java.lang.String a0, java.lang.Object a1, boolean a2, java.lang.Object a3, boolean a4, net.minecraft.class_1928 a5, java.lang.Object a6) {}
    public class_1940() {}
}
