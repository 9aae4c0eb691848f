// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_286 {
    /**
     * This draws nothing here.
     */
    public static java.lang.Object method_43433(net.minecraft.class_9801 a0) { return null; }
    public static java.lang.Object method_43436() { return null; }
    public class_286() {}
}
