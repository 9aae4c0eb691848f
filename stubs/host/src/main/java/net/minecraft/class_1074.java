// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1074 {
    /**
     * Returns the key itself; the arguments are ignored.
     */
    public static java.lang.String method_4662(java.lang.String a0, java.lang.Object... a1) { return a0; }
    public class_1074() {}
}
