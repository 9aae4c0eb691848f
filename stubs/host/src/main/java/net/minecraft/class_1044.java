// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_1044 implements java.lang.AutoCloseable {
    /**
     * Always 0 here.
     */
    public int method_4624() { return 0; }
    public void close() {}
    public class_1044() {}
}
