// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_5607 {
    public net.minecraft.class_630 method_32109() { return null; }
    /**
     * method_32110 and method_32109 give null here, where the game builds the data and bakes a
     * part from it.
     */
    public static net.minecraft.class_5607 method_32110(java.lang.Object a0, int a1, int a2) { return null; }
    public class_5607() {}
}
